/*
 * Holds only the Radio229546 it acts on, which both owns dialog 3 and serves as the toast's
 * Context.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. It closes dialog 3 and shows a long toast instead of
 * dialog 2.
 */
final class Radio229546ToastTask implements Runnable {
	final Radio229546 radio;
	
	Radio229546ToastTask(Radio229546 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// No track info field or showingTrackInfo flag is changed on this path.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

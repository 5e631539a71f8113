/*
 * Runnable a Radio229551 screen can post when track info cannot be obtained; it keeps just the
 * screen reference it acts on.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229551TrackInfoErrorRunnable implements Runnable {

	final Radio229551 radio;

	Radio229551TrackInfoErrorRunnable(Radio229551 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast, leaving all track info fields untouched.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

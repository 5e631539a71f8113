/*
 * Runnable for a failed lookup on a Radio229548 screen; it holds only that screen and leaves its
 * track info fields as they were.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports the failure in a long toast.
 */
final class Radio229548TrackInfoErrorTask implements Runnable {
	
	final Radio229548 radio;
	
	Radio229548TrackInfoErrorTask(final Radio229548 radio) {
		this.radio=radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);//track info loading dialog
		Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
	
}

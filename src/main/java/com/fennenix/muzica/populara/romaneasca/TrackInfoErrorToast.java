package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio229539 radio;
	
	TrackInfoErrorToast(Radio229539 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Only dismisses the dialog and shows the toast. Unlike the other handlers, it does not
		// clear the pending request.
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();			
	}
	
	
}

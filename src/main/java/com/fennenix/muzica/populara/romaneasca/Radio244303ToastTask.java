/*
 * Runnable that removes dialog 3 from the Radio244303 activity and shows a long toast saying track
 * info could not be obtained.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio244303ToastTask implements Runnable {

    final Radio244303 radio;
    
    Radio244303ToastTask(Radio244303 radio) {
        this.radio = radio;
    }

	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

/*
 * Runnable that, when run, closes the Radio229547 screen's dialog 3 and shows
 * unable_to_get_track_info as a long toast, changing no track info fields.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229547ToastTask implements Runnable {
    final Radio229547 outer;
    Radio229547ToastTask(Radio229547 radio) {
		super();
		outer = radio;
	}
    @Override
    final public void run() {
    	// 3: "getting track info" dialog
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	 }
}

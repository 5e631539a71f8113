/*
 * Runnable that reports a failed track info lookup on a Radio229545 by removing dialog 3 and
 * showing a long toast.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229545ToastTask implements Runnable {
	final Radio229545 outer;

	Radio229545ToastTask(Radio229545 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
	    // No track info fields change on this path. Only a toast is shown.
	    outer.removeDialog(3);
	    // The activity is the toast's Context, and the message comes from the
	    // unable_to_get_track_info string resource.
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

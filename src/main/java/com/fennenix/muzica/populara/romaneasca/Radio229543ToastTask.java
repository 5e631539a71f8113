/*
 * Runnable that turns a failed track info lookup on a Radio229543 into a toast. The activity
 * itself serves as the toast's Context.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229543ToastTask implements Runnable {
	
	final Radio229543 outer;

	Radio229543ToastTask(Radio229543 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Removes dialog 3 without showing dialog 2; the user only sees a long toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

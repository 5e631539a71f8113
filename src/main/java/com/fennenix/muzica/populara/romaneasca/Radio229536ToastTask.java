/*
 * Runnable for Radio229536 that closes progress dialog 3 and shows a long unable_to_get_track_info
 * toast. It must be run on the main thread.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229536ToastTask implements Runnable {

	final Radio229536 owner;

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast appears, so both are never shown together.
		owner.removeDialog(3);
		Toast
				.makeText(
						owner,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}

	Radio229536ToastTask(Radio229536 owner) {
		super();
		this.owner = owner;
	}
}

package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229536ToastTask implements Runnable {

	final Radio229536 this$0;

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast appears, so both are never shown together.
		this$0.removeDialog(3);
		Toast
				.makeText(
						this$0,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}

	Radio229536ToastTask(Radio229536 this$0) {
		super();
		this.this$0 = this$0;
	}
}

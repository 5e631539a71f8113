/*
 * Runnable that removes dialog 3 on a Radio229552 screen and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229552ToastTask
	implements Runnable
{
	final Radio229552 owner;

	Radio229552ToastTask(Radio229552 radio229552)
	{
		owner = radio229552;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

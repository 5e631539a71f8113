/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Radio229544 owner;

	ShowTrackInfoErrorRunnable(Radio229544 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}

/*
 * Runnable that reports a failed track info lookup on a Radio229537 by removing dialog 3 and
 * showing a toast. No track info field is touched.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

/* Synthetic class */
final class Radio229537ToastTask implements Runnable
{
	final Radio229537 outer;
	
	Radio229537ToastTask(Radio229537 radio)
	{
		super();
		outer = radio;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}

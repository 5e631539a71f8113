/*
 * Runnable posted for a failed Radio229549 lookup; it holds only the screen and, when run, touches
 * no track info fields, so the last dialog contents stay as they were.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

/**
 * Notifies the application that track information is unable to be retrieved.
 */
final class Radio229549ToastTask
	implements Runnable
{
	final Radio229549 radio;
	
	Radio229549ToastTask(Radio229549 newRadio)
	{
		radio = newRadio;
	}
	
	@Override
	public final void run()
	{
		// 3: loading dialog
		radio.removeDialog(3);
		// The loading dialog is removed first so it does not stay open behind the toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

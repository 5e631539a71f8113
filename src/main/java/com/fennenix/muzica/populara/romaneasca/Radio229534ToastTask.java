/*
 * Runnable for Radio229534 that removes progress dialog 3 and shows a long
 * unable_to_get_track_info toast. It belongs on the main thread.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229534ToastTask
  implements Runnable
{
  final Radio229534 owner;
  
  Radio229534ToastTask(Radio229534 radio)
  {
    this.owner = radio;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

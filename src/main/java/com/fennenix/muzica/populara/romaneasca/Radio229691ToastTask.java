/*
 * Runnable that removes dialog 3 on a Radio229691 screen and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229691ToastTask implements Runnable {
  final Radio229691 radio;

  Radio229691ToastTask(Radio229691 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

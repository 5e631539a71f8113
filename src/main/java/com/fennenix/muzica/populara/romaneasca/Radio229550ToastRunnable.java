/*
 * Removes the activity's dialog 3 and shows a long toast saying track info is unavailable, leaving
 * the pending fields untouched.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.widget.Toast;

final class Radio229550ToastRunnable implements Runnable {
    final Radio229550 activity;

    Radio229550ToastRunnable(Radio229550 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

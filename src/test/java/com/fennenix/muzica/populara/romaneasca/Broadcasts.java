/*
 * Collects the local broadcasts that match the given actions, registering itself with the
 * application's LocalBroadcastManager as it is built. await polls the list while idling the main
 * looper, last returns the newest match, and extras gathers one extra from every match in order.
 * onReceive and the readers share one lock, so each read sees a whole list.
 */
package com.fennenix.muzica.populara.romaneasca;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts a test listens for, as a station's receiver gets them. */
class Broadcasts extends BroadcastReceiver {
    /**
     * Left open so tests can clear it before waiting for a new broadcast of an action already
     * seen.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent's categories must all be in the filter, so the default category is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast with this action arrives (work may be on a worker). */
    Intent await(String action) throws InterruptedException {
        // Polls every 5 ms for up to 30 s, idling the main looper each time so broadcasts posted
        // from worker threads are delivered.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent found = last(action);
            if (found != null) return found;
        }
        fail("no broadcast " + action);
        // Never reached, since fail throws.
        return null;
    }

    synchronized Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) return received.get(i);
        }
        return null;
    }

    /** The extra {@code key} of each broadcast with this action, in order. */
    synchronized List<String> extras(String action, String key) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            // A missing key gives the text "null" through String.valueOf.
            if (action.equals(intent.getAction())) values.add(String.valueOf(intent.getExtras().get(key)));
        }
        return values;
    }
}

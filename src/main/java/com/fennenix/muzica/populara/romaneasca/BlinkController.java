/*
 * Runs a task at once and then every half second on the main thread between start and stop, using
 * one self-reposting runnable guarded by the running flag.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every {@link #PERIOD_MS} while started, e.g. to blink the time
 * label while playback is paused. Call start and stop on the main thread.
 */
public class BlinkController {
    static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick already dequeued when stop runs sees running false and neither runs the task
            // nor reposts.
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Runs the task now and then every period; starting again while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            // post rather than postDelayed makes the first run immediate.
            handler.post(tick);
        }
    }

    /** No more runs until the next start. */
    public void stop() {
        running = false;
        // Removing the queued tick lets a quick start after stop begin a fresh chain without
        // doubling it.
        handler.removeCallbacks(tick);
    }
}

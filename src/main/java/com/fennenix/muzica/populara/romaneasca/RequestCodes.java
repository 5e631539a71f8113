/*
 * Hands out process-wide unique PendingIntent request codes from one shared atomic counter,
 * starting at 1.
 */
package com.fennenix.muzica.populara.romaneasca;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each PendingIntent gets its own code, since an equal intent
 * with the same code would return the existing PendingIntent.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code no earlier call returned (in this process), from any thread. */
    public static int next() {
        // The atomic increment keeps two threads from ever getting the same code.
        return last.incrementAndGet();
    }
}

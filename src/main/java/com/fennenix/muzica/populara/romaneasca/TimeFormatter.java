/*
 * A pure formatting helper with no state.
 */
package com.fennenix.muzica.populara.romaneasca;

import java.util.Locale;

/** Formats a playback position for the time label. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. A negative position (-1: none known)
     * shows as "0:00", like the callers' own fallback.
     */
    public static String format(int ms) {
        // Negative values clamp to 0 and milliseconds are truncated. Locale.US keeps ASCII digits.
        // Example: 3723500 ms gives 3723 s, hours 1, minutes 62 % 60 = 2, seconds 3, so "1:02:03".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

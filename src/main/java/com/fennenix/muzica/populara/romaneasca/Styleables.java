/*
 * Attribute index arrays for reading custom view attributes through obtainStyledAttributes.
 */
package com.fennenix.muzica.populara.romaneasca;

/** The attribute sets that the custom views read. */
final class Styleables {
    private Styleables() {
    }

    static final class ScrimStyleables {
        /** Index 0: the scrim drawable ({@code insetForeground}). */
        static final int[] ScrimInsetsFrameLayout = {R.attr.insetForeground};

        private ScrimStyleables() {
        }
    }
}

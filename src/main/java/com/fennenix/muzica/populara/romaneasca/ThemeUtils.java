/*
 * getThemeResId turns a theme attribute into a style, getThemeColor reads that style's background
 * colour, and getTextColor and getTintColor derive foreground colours on it. Every contrast step
 * first forces the background opaque, because ColorUtils.calculateContrast throws for a
 * translucent background. All methods are stateless.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours for the audio controls, taken from the toolbar's theme: resolve the theme attribute to
 * a style, take the style's colour (the toolbar background), then a readable text colour and an
 * icon tint on it.
 */
public final class ThemeUtils {
    /** WCAG's least contrast for large text and icons. */
    static final double MIN_ICON_CONTRAST = 3.0;
    /** Dark text, for light backgrounds. */
    static final int DARK_TEXT = 0xFF212121;
    /** How far the icon tint is moved from the text colour towards the background. */
    private static final float TINT_BLEND = 0.2f;

    private ThemeUtils() {
    }

    /** The style resource that the theme attribute refers to, or 0 when it is missing. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed. An attribute holding a literal value
        // leaves resourceId at 0, which also returns 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The style's colour: its colorPrimary, else its android:colorBackground, else the context
     * theme's colorPrimary; black when none is set.
     */
    public static int getThemeColor(Context context, int styleRes) {
        // styleRes 0 comes from getThemeResId when the attribute is missing.
        Integer color = styleColor(context, styleRes, R.attr.colorPrimary);
        if (color == null) {
            color = styleColor(context, styleRes, android.R.attr.colorBackground);
        }
        if (color == null) {
            TypedValue value = new TypedValue();
            // Only a plain colour value is taken. Any other value type is ignored and the result
            // falls back to black.
            if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                color = value.data;
            }
        }
        return color != null ? color : Color.BLACK;
    }

    private static Integer styleColor(Context context, int styleRes, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(styleRes, new int[] {attr});
        try {
            // hasValue separates "not set" from a set black. The null return is what makes the
            // caller try the next source.
            return a.hasValue(0) ? a.getColor(0, Color.BLACK) : null;
        } finally {
            a.recycle();
        }
    }

    /** White or dark grey, whichever contrasts more with the (opaque) background colour. */
    public static int getTextColor(int background) {
        // Ties go to white. For a white background, white scores contrast 1 against it and
        // DARK_TEXT scores more, so DARK_TEXT wins.
        int opaque = ColorUtils.setAlphaComponent(background, 255);
        return ColorUtils.calculateContrast(Color.WHITE, opaque)
                >= ColorUtils.calculateContrast(DARK_TEXT, opaque) ? Color.WHITE : DARK_TEXT;
    }

    /**
     * The icon tint on the background: the colour moved a little towards the background, as long
     * as it keeps MIN_ICON_CONTRAST; a colour that is too faint on the background is replaced by
     * the background's text colour first.
     */
    public static int getTintColor(int background, int color) {
        int opaque = ColorUtils.setAlphaComponent(background, 255);
        // For example, a colour equal to the background has contrast 1, below 3, so the text
        // colour is used instead.
        int base = ColorUtils.calculateContrast(color, opaque) >= MIN_ICON_CONTRAST
                ? color : getTextColor(opaque);
        // Each channel becomes 80% base plus 20% background. White on black gives 0xFFCCCCCC,
        // still far above 3:1.
        int softened = ColorUtils.blendARGB(base, opaque, TINT_BLEND);
        // If softening drops below 3:1, the unblended base is kept, so the result always meets
        // MIN_ICON_CONTRAST.
        return ColorUtils.calculateContrast(softened, opaque) >= MIN_ICON_CONTRAST ? softened : base;
    }
}

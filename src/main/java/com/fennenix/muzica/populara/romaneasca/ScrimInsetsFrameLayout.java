/*
 * Paints one drawable as a scrim over the edges that system windows cover, on top of a
 * FrameLayout's children. fitSystemWindows stores the insets, turns drawing on only when the first
 * styleable attribute gave a drawable, and schedules a redraw; draw then fills the top, bottom,
 * left and right strips.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    /**
     * Copy of the latest insets; it stays null until fitSystemWindows first runs, and draw paints
     * nothing while it is null.
     */
    private Rect lastInsets;
    /**
     * Reused for every strip, so draw allocates no rectangle per frame.
     */
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attributeSet, Styleables.ScrimStyleables.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (a == null) {
            return;
        }

        // first attribute: the scrim drawable
        scrimDrawable = a.getDrawable(0);
        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets and decides from whether a
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges while the
            // children scroll; restoreToCount below undoes the shift.
            canvas  .translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            scrimDrawable.setBounds(tempRect);
            // Side strips span only from the top inset down to the bottom inset, so the corners
            // are not painted twice; with left and right insets of 0 both side strips are empty.
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true without calling super consumes the insets and skips the default handling,
        // which can turn them into padding.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view; the callback is cleared again on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
        // NO-OP
    }
}

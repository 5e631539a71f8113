/*
 * Draws a scrim drawable over the system-window insets on top of a LinearLayout's children,
 * reading it from the same styleable as the frame variant. Insets arrive through fitSystemWindows,
 * which stores a copy, enables drawing only when a drawable was found and posts a redraw; draw
 * then paints four edge strips in scroll-corrected coordinates.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    /**
     * Null until fitSystemWindows runs; while null, draw skips the scrim entirely.
     */
    private Rect lastInsets;
    private InsetsCallback insetsCallback;

    /**
     * Shared scratch rectangle, so no allocation happens during draw.
     */
    private Rect tempRect = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle
    ){
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {

        final TypedArray typedArray = context
                .obtainStyledAttributes(attributeSet, Styleables.ScrimStyleables.ScrimInsetsFrameLayout,
                        defStyle, 0);

        if (typedArray == null) {
            return;
        }

        // first attribute: the scrim drawable
        scrimDrawable = typedArray
                .getDrawable(0);
        typedArray.recycle();

        // Keeps the view from drawing until insets are known.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if(lastInsets != null && scrimDrawable != null){

            int scrimCount = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges; the saved
            // count lets restoreToCount remove exactly this translation.
            canvas.translate(getScrollX(),getScrollY());

        // TOP
            tempRect.set(0,0,width,lastInsets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

        // BOTTOM
            tempRect.set(0,height-lastInsets.bottom,width,height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

        // LEFT
            tempRect.set(0, lastInsets.top,lastInsets.left,height-lastInsets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

        // RIGHT
            tempRect.set(width-lastInsets.right,lastInsets.top,width,height-lastInsets.bottom);
            scrimDrawable.setBounds(tempRect);
            // For a 720x1280 view with insets top 48, bottom 0, left 0, right 84, this strip is
            // (636, 48, 720, 1280), sitting between the top strip and the bottom edge.
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(scrimCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // True marks the insets consumed; super is not called, so they are not applied as padding.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrimDrawable != null){
            // The callback lets the drawable request invalidation of this view; it is removed on
            // detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrimDrawable != null){
            scrimDrawable.setCallback(null);
        }
    }

    public interface InsetsCallback {
        /// NO - OP
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}

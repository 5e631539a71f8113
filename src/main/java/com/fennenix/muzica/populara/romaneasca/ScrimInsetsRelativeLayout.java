/*
 * Overlays a scrim drawable on the system-window insets of a RelativeLayout, above its children.
 * Construction reads the drawable from the first styleable attribute and disables drawing;
 * fitSystemWindows later saves the insets, re-enables drawing only when a drawable exists and
 * posts a redraw, after which draw paints the top, bottom, left and right bands.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;
    /**
     * Latest insets, copied so later changes to the caller's rectangle do not affect them; null
     * means no scrim is drawn yet.
     */
    private Rect lastInsets;
    private InsetsCallback insetsCallback;

    /**
     * One rectangle reused for all four bands.
     */
    private Rect tempRect = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, Styleables.ScrimStyleables.ScrimInsetsFrameLayout, defStyle, 0);

        if (typedArray == null) {
            return;
        }

        // first attribute: the scrim drawable
        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing remains off until fitSystemWindows decides from the drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if(lastInsets != null && scrimDrawable != null){

            int scrCount = canvas.save();
            // The scroll translation keeps the bands fixed to the view's visible edges;
            // restoreToCount below resets it.
            canvas.translate(getScrollX(), getScrollY());

        //TOP
            tempRect.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

        //BOTTOM
            tempRect.set(0, height-lastInsets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            // On a 1080x2340 view with a bottom inset of 126 this band is (0, 2214, 1080, 2340).
            scrimDrawable.draw(canvas);

        //LEFT
            tempRect.set(0, lastInsets.top, lastInsets.left, height-lastInsets.bottom);
            scrimDrawable.setBounds(tempRect);
            // Side bands exclude the top and bottom bands, so no area is painted twice.
            scrimDrawable.draw(canvas);

        //RIGHT
            tempRect.set(width - lastInsets.right, lastInsets.top, width, height-lastInsets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(scrCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Consumes the insets without calling super, so no padding is derived from them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrimDrawable != null){
            // Registered so the drawable can invalidate this view; cleared on detach.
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

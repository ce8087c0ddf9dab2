/*
 * FrameLayout that paints a drawable, read from XML, over the system-window insets it receives.
 * fitSystemWindows stores the insets and turns drawing on when a drawable exists. draw then covers
 * four edge strips on top of the children.
 */
package com.obvavik.shmohamad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private OnInsetsCallback insetsCallback;

    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Reused for every strip, so drawing allocates no Rect.
     */
    private Rect bounds = new Rect();
    
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The array is recycled right after reading the drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets, so no scrim is painted before
        // then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // With width 1080, height 1920, a top inset of 72 and a bottom inset of 144, the top and
        // bottom strips span the full width at 0–72 and 1776–1920, and the side strips cover
        // 72–1776, so no corner is painted twice.
        if (insets != null && scrimDrawable != null) {
            // save and restoreToCount undo the translation, so drawing that follows on this canvas
            // is not shifted.
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges when the content
            // is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the Rect rather than keeping the caller's object.
        this.insets = new Rect(insets);
        // Turns drawing on only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children are not given them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // As callback, the view is invalidated by an animated drawable; the callback is
            // cleared on detach so the drawable stops referring to the view.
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

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public static interface OnInsetsCallback {

    }
}

/*
 * TextView that always claims focus, so a marquee set on it keeps scrolling without real focus.
 */
package com.obvavik.shmohamad;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context con) {
        super(con);
    }

    public ScrollingTextView(Context con, AttributeSet attrs, int defStyle) {
        super(con, attrs, defStyle);
    }

    public ScrollingTextView(Context con, AttributeSet attrs) {
        super(con, attrs);
    }

    /**
     * TextView checks isFocused() for marquee scrolling, so returning true keeps it running
     * everywhere.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused,
                                  int direction,
                                  Rect previouslyFocusedRect) {
        // Only gaining focus reaches TextView; a loss is swallowed so scrolling does not stop.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same rule for window focus: a lost window focus is ignored.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}

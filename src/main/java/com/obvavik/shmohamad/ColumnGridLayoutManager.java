package com.obvavik.shmohamad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that widens the span count on large screens so columns stay near the width a default-span
 * column would have on the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the span count last set through setSpanCount, the default that later recomputations
     * start from; the widened counts are set on the grid alone.
     */
    protected int spanCount;

    protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rv;

        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            this.rv = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs once per registration.
            // Before JELLY_BEAN only the deprecated method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Kept weak so the layout manager does not hold the view alive once detached. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns defSpanCount when there is no view, the width is not yet known, or the screen is not
     * large.
     */
    protected final int computeSpanCount(int defSpanCount) {
        RecyclerView rView = recyclerViewRef.get();
        if (null == rView) return defSpanCount;

        int rvW = rView.getWidth();
        // A width of 0 means layout has not run yet. The listener repeats this computation once
        // the width exists.
        if (0 == rvW) {
            // Width is not known yet; recompute once layout has happened
            rView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanListener(rView));
            return defSpanCount;
        }

        Context context = rView.getContext();
        if (!ScreenUtils.hasLargeScreen(context)) {
            rvW = rView.getWidth();

            return defSpanCount;
        }

        rvW = rView.getWidth();

        // Pick the span count whose column width is closest to the screen width divided by the default span count
        int bestSpanCount = defSpanCount;
        // Example: a screen of 1080 and a default of 2 give a target of 540. With rvW 2160, spans
        // 2, 3, 4 and 5 give columns of 1080, 720, 540 and 432. The differences are 540, 180, 0
        // and 108, so the loop stops at 5 and returns 4.
        final int screenWidth = ScreenUtils.getScreenWidth(context);
        final int calcWidth = screenWidth / bestSpanCount;
        int minDiff = Integer.MAX_VALUE;
        int prevDiff = minDiff;

        // Tries defSpanCount up to defSpanCount+8. It stops at the first span whose difference is
        // larger than the best so far, because column width shrinks steadily as the span grows.
        for (int i = 0; i < 9; ++i) {
            int newSpanVal = defSpanCount + i;
            int newColW = rvW / newSpanVal;
            int diff = Math.abs(newColW - calcWidth);

            if (diff < minDiff) {
                minDiff = diff;
                bestSpanCount = newSpanVal;
                prevDiff = minDiff;
            } else if (diff > prevDiff) {
                minDiff = prevDiff;
                break;
            }
        }
        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The value is recorded after super, as the default for later recomputations.
        this.spanCount = spanCount;
    }
}

/*
 * Sizes an ImageView so it keeps its drawable's aspect ratio. The constructor reads the mode bits,
 * an optional ancestor id and two ratios from XML attributes into final fields. onMeasure removes
 * padding from the offered size and may shrink it to a fraction of that ancestor's size. It then
 * derives the height, the width, or both from the drawable's intrinsic size and passes EXACTLY
 * specs to the ImageView measure. With no mode bit set or no drawable, the ImageView measures
 * normally.
 */
package com.obvavik.shmohamad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Each flag is read from its own bit of aspectRatioMode, so both can be true together.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;

    private final int referenceViewId;
    /**
     * These multiply the reference view's size to give the cap; leaving both at 1.0 switches
     * capping off even when a reference id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context,
                                AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView,
                defStyleAttr, 0);

        // aspectRatioMode is read as bit flags: 1 sets only heightFromWidth, 2 sets only
        // widthFromHeight, 3 sets both, and the default 0 sets neither.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) &
                (1)) ==
                1;


        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) &
                (1 << 1)) ==
                (1 << 1);

        // NO_ID means no reference ancestor, which turns off the capping in onMeasure.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Every attribute has been read at this point; the TypedArray must not be touched after
        // recycling.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        double width = MeasureSpec.getSize(widthMeasureSpec);
        double height = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // From here on, width and height hold the content size without padding, and padding is
        // added back when the EXACTLY specs are built. Example: a 300 spec with 10 + 10 horizontal
        // padding gives width 280.
        width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if ((referenceViewId != View.NO_ID) &&
                (widthRatio != 1.0 || heightRatio != 1.0)) {

            ViewParent parent = this.getParent();
            View refView;

            // Walks up the parent chain until the id matches; the loop ends at the top of the chain,
            // where the parent is null or not a View (the window's ViewRootImpl).
            while ((refView = parent instanceof View ? (View) parent : null) != null) {

                if (refView.getId() == referenceViewId) {

                    ViewGroup.LayoutParams refParams = refView.getLayoutParams();

                    if (refParams != null) {

                        double refWidth;
                        double refHeight;

                        // A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the reference's measured size is used instead, and that is
                        // 0 before it has been measured.
                        if (refParams.width > 0) {
                            refWidth = refParams.width;

                        } else {
                            refWidth = refView.getMeasuredWidth();
                        }

                        // Example: a 400-wide reference with widthRatio 0.5 and 20 padding caps
                        // the content width at 180. An unmeasured reference gives a negative cap,
                        // which the check below ignores.
                        refWidth = refWidth * widthRatio - horizontalPadding;

                        if (refParams.height > 0) {
                            refHeight = refParams.height;

                        } else {
                            refHeight = refView.getMeasuredHeight();
                        }

                        refHeight = refHeight * heightRatio - verticalPadding;

                        // The cap can only shrink the size, and a cap of zero or below is skipped.
                        if (refWidth > 0.0 &&
                                width > refWidth) {
                            width = refWidth;
                        }

                        if (refHeight > 0.0 &&
                                height > refHeight) {
                            height = refHeight;
                        }
                    }

                    // Only the nearest ancestor with the id is used, even if it has no layout
                    // params.
                    break;
                }

                parent = refView.getParent();
            }
        }

        Drawable drawable = this.getDrawable();

        if (drawable != null) {

            if (heightFromWidth &&
                    widthFromHeight) {

                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if ((drawableWidth > 0.0) &&
                        (drawableHeight > 0.0)) {

                    // The smaller of the two scale factors fits the drawable inside both limits.
                    // Example: a 100x50 drawable in a 300x300 box scales by min(3, 6) = 3 to
                    // 300x150. An UNSPECIFIED height, as in a vertical scroll container, sets no
                    // limit.
                    double ratio = Math.abs(width / drawableWidth);

                    if (heightMode != MeasureSpec.UNSPECIFIED) {
                        ratio = Math.min(ratio, Math.abs(height / drawableHeight));
                    }

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back on both axes. Example: ratio 3 on a 100x50 drawable with 10
                    // padding per axis gives specs of 310 and 160.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (ratio * drawableWidth + 0.5) + horizontalPadding,
                                                                MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (ratio * drawableHeight + 0.5) + verticalPadding,
                                                        MeasureSpec.EXACTLY));

                } else {
                    // The drawable can't be used to calculate the aspect ratio so use the default
                    // measured width and height.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (heightFromWidth) {

                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0.0) {

                    double drawableHeight = drawable.getIntrinsicHeight();

                    // The width spec passes through unchanged, while the height comes from the
                    // possibly capped content width. Example: width 280 and a 100x50 drawable give
                    // 280 * 50 / 100 = 140, plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) ((width * drawableHeight) /
                                    drawableWidth + 0.5) +
                                    verticalPadding, MeasureSpec.EXACTLY));

                } else {
                    // The drawable can't be used to calculate the aspect ratio so use the default
                    // measured width and height.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (widthFromHeight) {

                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0.0) {

                    double drawableWidth = drawable.getIntrinsicWidth();

                    // This mirrors the case above: the height spec is kept and the width is height
                    // * drawableWidth / drawableHeight, rounded, plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((height * drawableWidth) /
                                    drawableHeight + 0.5) +
                                    horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);

                } else {
                    // The drawable can't be used to calculate the aspect ratio so use the default
                    // measured width and height.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else {
                // With no mode bit set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec,
                        heightMeasureSpec);
            }

        } else {
            // Without a drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec,
                    heightMeasureSpec);
        }
    }
}

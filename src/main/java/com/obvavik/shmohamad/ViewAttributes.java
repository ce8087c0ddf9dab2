package com.obvavik.shmohamad;

/**
 * Attribute sets of the app's custom views.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {

        /**
         * In index order: 0 aspectRatioMode (flags heightFromWidth = 1, widthFromHeight = 2),
         * 1 heightRatio, 2 referenceView (ancestor id), 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}

package com.obvavik.shmohamad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

/**
 * Theme and screen look-ups.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** The resource id a theme attribute points to, 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // The value is copied out before recycle(), because a recycled TypedArray must not be
        // read.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour a theme attribute resolves to, 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // An attribute pointing at a colour state list yields that list's default colour. A theme
        // colour of 0 cannot be told apart from an unset one.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The given colour with its alpha scaled by the theme's disabled alpha (0.5 when unset). */
    public static int getInactiveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // With alpha 255 and disabledAlpha 0.5, round(127.5) gives 128. Red, green and blue are
        // unchanged.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static boolean hasLargeScreen(Context context) {
        // The smallest width does not change with orientation, so a device gets the same answer in
        // portrait and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels in portrait (its shorter side), whatever the current orientation. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080x1920 screen gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

package com.obvavik.shmohamad;

import android.content.Context;

/**
 * The app name as a resource.
 */
public final class ResourceStrings {

    private ResourceStrings() {
    }

    /** The resource id of the application label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id; the application label when the id is 0 or -1. */
    public static String getAppName(Context context, int resId) {
        // Both 0 and -1 mean no resource and fall back to the label loaded through the package
        // manager.
        if (resId == 0 || resId == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(resId);
    }
}

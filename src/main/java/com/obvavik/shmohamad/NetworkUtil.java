package com.obvavik.shmohamad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static network checks. init stores the application context they need; until then every
 * check answers false.
 */
public final class NetworkUtil {
    static Context appContext;

    private NetworkUtil() {
    }

    public static void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            // Keeps the application context rather than the caller's, which may be an activity.
            // The caller's context is the fallback when there is none.
            appContext = app != null ? app : context;
        }
    }

    /** True when there is an active, connected network. */
    public static boolean isAvailable() {
        // Read once, so the null check and the use see the same value even if init runs meanwhile.
        Context context = appContext;

        if (context == null)
            return false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isStreamingAllowed() {
        return isAvailable();
    }

    public static boolean isDownloadingAllowed() {
        return isAvailable();
    }
}

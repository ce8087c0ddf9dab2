package com.obvavik.shmohamad;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (content/banner ads in the screen's ad layout and an interstitial
 * before opening an episode). It shows no ads: the interstitial step just runs its launcher.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load an ad into the layout; shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reset the ad state when a screen comes back; nothing to reset. */
    public static void reset() {
    }

    /** Would show a full-screen ad, then run the launcher; runs the launcher at once. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }
}

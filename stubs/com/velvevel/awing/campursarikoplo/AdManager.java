package com.velvevel.awing.campursarikoplo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad and never blocks what
 * the app does after an ad.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    /**
     * Told that an interstitial has been shown or passed over.
     */
    public static void onInterstitialDone() {
    }

    /**
     * Would put a banner into the screen's ad container; it stays empty.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would load a fresh banner when a screen comes back.
     */
    public static void refresh() {
    }
}

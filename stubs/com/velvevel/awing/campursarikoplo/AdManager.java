package com.velvevel.awing.campursarikoplo;

import android.app.Activity;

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
}

package com.velvevel.awing.campursarikoplo;

/**
 * Stand-in for the ad network's interstitial states, which are not rebuilt here: the values that
 * InterstitialHelperBase compares its subclass's getAdState() with.
 */
public final class AdState {

    public static final int NOT_LOADED = 0;
    public static final int LOADING = 1;
    public static final int SHOWING = 2;
    public static final int CLOSED = 3;

    private AdState() {
    }
}

package com.velvevel.awing.campursarikoplo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for helpers that show interstitial ads.
 * While an ad is in progress, audio playback can be paused through the audio service and resumed afterwards.
 */
public abstract class InterstitialHelperBase {

    // Set while waiting for the audio service to report that playback has paused.
    static boolean resumePending;

    // Item that was playing when the audio service paused, so playback can resume with it.
    static AudioItem pendingItem;

    // Context used to talk to the audio service while an ad is in progress.
    private static Context appContext;

    /**
     * Registered at most once. Null means no receiver is currently registered.
     */
    private static AudioServiceReceiver stateReceiver;

    /**
     * True only when startService returned a component. resumePlayback does nothing while it is
     * false.
     */
    private static boolean serviceRunning;

    // Run when the interstitial completes (whether displayed or bypassed).
    private Runnable pendingAction;

    boolean adEnabled = true;

    protected abstract void loadAd();

    protected abstract boolean showAd(Activity activity);

    protected abstract boolean isAdDisplayed();

    protected abstract boolean isAdReady(Activity activity);

    protected void onAdReady() {
        // Do nothing, derived classes may choose to override this.
    }

    protected void onAdLoaded(Activity activity) {
        // Do nothing, derived classes may choose to override this.
    }

    protected void onAdDisplayed(Activity activity) {
        // Do nothing, derived classes may choose to override this.
    }

    /**
     * The action is stored before anything else so every completion path can run it.
     * runPendingAction clears it, so it runs at most once.
     */
    public final boolean showInterstitial(Activity activity, Runnable pendingAction) {

        this.pendingAction = pendingAction;

        if (getAdState() == AdState.LOADING) {
            // Run the pending action right away in this state, and show no ad after it.
            runPendingAction();
            AdManager.onInterstitialDone();
            return false;
        }

        boolean adShown = showAd(activity);

        // When showAd returns false or the state is NOT_LOADED, the caller gets false and the
        // action has already run.
        if (!adShown || getAdState() == AdState.NOT_LOADED) {
            // If the ad was not shown, run the pending action immediately.
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        return adShown;
    }

    /**
     * Cleared after running so a later dismiss or fail callback cannot run the same action again.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * The action runs only in SHOWING or CLOSED. AdManager is notified in every state.
     */
    protected final void onAdDismissed() {
        if (getAdState() == AdState.SHOWING || getAdState() ==AdState.CLOSED){
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    /**
     * On failure the action runs only in CLOSED. Other states leave it stored.
     */
    protected final void onAdFailed() {
        if (getAdState() == AdState.CLOSED) {
            runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && "com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED".equals(intent.getAction())) {

                String state = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Paused:
                        // Only the first Paused after startAudioService records the item. Clearing
                        // the flag stops later pauses from overwriting it.
                        if (resumePending) {
                            pendingItem = intent.getParcelableExtra("com.velvevel.awing.campursarikoplo.extra.CURRENT_ITEM");
                            resumePending = false;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The receiver is registered and resumePending is set before startService, so a Paused
     * broadcast sent in reply is not missed.
     */
    protected static void startAudioService(Context applicationContext) {
        appContext = applicationContext;
        registerStateReceiver(applicationContext);
        resumePending = true;

        // Ask the audio service to pause if it is playing; a null component means it isn't running.
        Intent intent = new Intent("com.velvevel.awing.campursarikoplo.audio.action.PAUSE_IF_PLAYING", null, appContext, AudioService.class);
        ComponentName component = applicationContext.startService(intent);
        serviceRunning = component != null;
        // The service is not running, so all setup is undone and resumePlayback turns into a
        // no-op.
        if (!serviceRunning) {
            appContext = null;
            resumePending = false;
            unregisterStateReceiver(applicationContext);
        }
    }

    static void registerStateReceiver(Context applicationContext) {

        if (stateReceiver == null) {

            // Listen for playback state changes.
            IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            stateReceiver = new AudioServiceReceiver();
            applicationContext.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {

        if (stateReceiver != null) {
            try {
                // Android throws IllegalArgumentException for a receiver not registered with this
                // context. The field is cleared either way.
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    /**
     * The receiver is removed before the play request so no later state broadcast changes
     * pendingItem.
     */
    protected static void resumePlayback() {
        if (appContext != null && serviceRunning) {
            unregisterStateReceiver(appContext);
            // A null item means no Paused broadcast arrived while the ad was in progress.
            if (pendingItem != null) {
                // Playback was paused for the ad, so resume it.
                Intent intent = new Intent("com.velvevel.awing.campursarikoplo.audio.action.PLAY_IF_PAUSED", null, appContext, AudioService.class);
                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.AUDIO_ITEM", pendingItem);
                appContext.startService(intent);
                pendingItem = null;
            } else {
                // No pause was reported; stop waiting for one.
                resumePending = false;
            }
        }

        // Don't keep the context in a static field past when it is needed.
        appContext = null;
    }

    protected abstract int getAdState();
}

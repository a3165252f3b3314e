package com.velvevel.awing.campursarikoplo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at once and then every half second, from start() until stop().
 * The screens blink the current time with it while playback is paused.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starts ticking; a second start restarts rather than doubling the ticks.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}

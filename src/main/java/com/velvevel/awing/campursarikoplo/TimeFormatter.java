package com.velvevel.awing.campursarikoplo;

import java.util.Locale;

/**
 * Formats playback times for the screens' time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A time in milliseconds as "m:ss": whole minutes (with no hours part) and seconds, rounded
     * down.
     */
    public static String format(int ms) {
        final int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

package com.velvevel.awing.campursarikoplo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. For now it holds only the playback states that a playlist records.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

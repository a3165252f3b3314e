/*
 * Runnable that removes dialog 3 from audio and shows a long toast reporting that the track info
 * could not be fetched.
 */
package com.velvevel.awing.campursarikoplo;

import android.widget.Toast;

final class Audio262699ErrorTask
        implements Runnable {
    final Audio262699 audio;

    Audio262699ErrorTask(final Audio262699 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

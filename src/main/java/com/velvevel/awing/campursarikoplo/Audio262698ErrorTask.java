/*
 * Runnable that removes the getting-info dialog from audio and shows a long toast saying the track
 * info could not be fetched.
 */
package com.velvevel.awing.campursarikoplo;

import android.widget.Toast;

final class Audio262698ErrorTask
        implements Runnable {
    final Audio262698 audio;

    Audio262698ErrorTask(final Audio262698 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio262698.GETTING_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

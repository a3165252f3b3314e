/*
 * Runnable that closes the activity's getting-info dialog and shows a long toast saying the track
 * info could not be got.
 */
package com.velvevel.awing.campursarikoplo;

import android.widget.Toast;

final class Audio262701ErrorTask
        implements Runnable {
    final Audio262701 outer;

    Audio262701ErrorTask(Audio262701 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(PlaylistScreen.GETTING_INFO_DIALOG);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

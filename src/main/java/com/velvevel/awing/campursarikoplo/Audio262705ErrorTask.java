/*
 * Runnable that, when run, removes the getting-info dialog from Audio262705 and shows a long toast
 * saying that track info could not be fetched.
 */
package com.velvevel.awing.campursarikoplo;

import android.widget.Toast;

final class Audio262705ErrorTask implements Runnable {
    final Audio262705 outer;

    Audio262705ErrorTask(final Audio262705 outer) {
        this.outer = outer;
    }

    @Override
    public void run()
    {
        final Audio262705 outer = this.outer;
        outer.removeDialog(PlaylistScreen.GETTING_INFO_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}

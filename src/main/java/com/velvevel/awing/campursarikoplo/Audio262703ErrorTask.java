/*
 * Closes an Audio262703 screen's track info loading dialog and shows a long failure toast, leaving
 * every track field unchanged.
 */
package com.velvevel.awing.campursarikoplo;

import android.widget.Toast;

final class Audio262703ErrorTask implements Runnable
{

    final Audio262703 owner;

    Audio262703ErrorTask(final Audio262703 arg) {
        owner = arg;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio262703.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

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
        owner.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Runnable that closes the track-info progress dialog on the activity and shows a long toast
 * saying the track info could not be fetched.
 */
package com.velvevel.awing.campursarikoplo;

import android.widget.Toast;

final class Audio262706ErrorTask
    implements Runnable
{

    final Audio262706 activity;

    Audio262706ErrorTask(Audio262706 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(PlaylistScreen.GETTING_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.velvevel.awing.campursarikoplo;

import android.widget.Toast;

final class Audio262706ErrorTask
    implements Runnable
{

    final Audio262706 TestActivity;

    Audio262706ErrorTask(Audio262706 activity)
    {
        TestActivity = activity;
    }

    @Override
    public final void run()
    {
        TestActivity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(TestActivity, R.string.unable_to_get_track_info, 1).show();
    }
}

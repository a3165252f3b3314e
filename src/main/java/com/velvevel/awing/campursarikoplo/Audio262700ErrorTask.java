/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.velvevel.awing.campursarikoplo;

import android.widget.Toast;

final class Audio262700ErrorTask implements Runnable {
	final Audio262700 activity;

	Audio262700ErrorTask(Audio262700 audio262700) {
		activity = audio262700;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes the track-info progress dialog from an Audio262702 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.velvevel.awing.campursarikoplo;

import android.widget.Toast;

final class Audio262702ErrorTask implements Runnable {
   final Audio262702 audio;

   Audio262702ErrorTask(Audio262702 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(Audio262702.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

/*
 * Forwards an HttpInfoTask lookup for one AudioItem to its Audio262702 screen: a loaded StreamInfo
 * goes to onTrackInfoReady, and some errors leave the url on the screen.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262702LoadListener implements HttpInfoTask.PlaylistCallback {
   final Audio262702 audio;
   final AudioItem item;

   Audio262702LoadListener(Audio262702 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(StreamInfo loadResult) {
      // The item comes from the constructor, not from the result.
      audio.onTrackInfoReady(item, loadResult);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 keep the url, as lastInfoUrl. Other codes are ignored.
      switch (code) {
         case HttpInfoTask.ERROR_NO_PAGE:
         case HttpInfoTask.ERROR_BAD_PAGE:
            audio.lastInfoUrl = url;
            break;
         default:
            break;
      }
   }
}

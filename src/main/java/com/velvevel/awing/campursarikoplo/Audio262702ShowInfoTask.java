/*
 * Runnable that swaps the track-info progress dialog for the track-info dialog of one AudioItem.
 * Only the item's title and description are filled in, and the artist, album, year and shoutcast
 * fields are set to empty strings. The seek bar is updated before showingTrackInfo is set.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262702ShowInfoTask implements Runnable {
   final Audio262702 audio;
   final AudioItem item;

   Audio262702ShowInfoTask(Audio262702 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(Audio262702.DIALOG_GETTING_TRACK_INFO);
      audio.stopRefreshAnimation();
      audio.updateSeekBar();
      audio.trackTitle = item.title;
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      audio.updateAdapter();
      audio.showingTrackInfo = true;
      audio.showDialog(Audio262702.DIALOG_TRACK_INFO);
   }
}

/*
 * TrackInfoCallback that, once info arrives, fills the Audio262702 track fields and replaces the
 * progress dialog with the track-info dialog for one AudioItem. Title and description come from
 * the item, while artist, album and year come from trackInfo. The adapter is refreshed before the
 * dialog is shown.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262702TrackInfoCallback implements TrackInfoCallback {
   final Audio262702 audio;
   final AudioItem item;

   Audio262702TrackInfoCallback(Audio262702 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(Audio262702.DIALOG_GETTING_TRACK_INFO);
      audio.stopRefreshAnimation();
      audio.trackTitle = item.title;
      // A null trackInfo sets these fields to empty strings, so values from a previously shown
      // track are never kept.
      if (trackInfo != null) {
         audio.trackArtist = trackInfo.artist;
         audio.trackAlbum = trackInfo.album;
         audio.trackYear = trackInfo.year;
      } else {
         audio.trackArtist = "";
         audio.trackAlbum = "";
         audio.trackYear = "";
      }
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      audio.updateAdapter();
      // Set before updateSeekBar so the controls see the info as showing.
      audio.showingTrackInfo = true;
      audio.updateSeekBar();
      audio.showDialog(Audio262702.DIALOG_TRACK_INFO);
   }
}

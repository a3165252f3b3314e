/*
 * Copies a TrackInfo result for one AudioItem into audio's track fields and then opens dialog 2.
 * Dialog 3 and the refresh spinner are dismissed first. Title and description come from the item,
 * while artist, album and year come from trackInfo, or are empty strings when it is null. The
 * shoutcast field is always cleared.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262699TrackInfoCallback
        implements TrackInfoCallback {
    final Audio262699 audio;
    final AudioItem item;

    Audio262699TrackInfoCallback(final Audio262699 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopRefreshSpinner();
        audio.trackTitle = item.title;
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
        // All fields are set before bindPlaylistAdapter and showDialog(2), so the dialog shows the
        // new values.
        audio.bindPlaylistAdapter();
        audio.showingTrackInfo = true;
        audio.updateSeekBar();
        audio.showDialog(2);
    }
}

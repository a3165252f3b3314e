/*
 * Applies a TrackInfo result for one AudioItem to audio's track-info fields and then opens the
 * track info dialog. The getting-info dialog and the refresh indicator are dismissed first. Title
 * and description come from the item, while artist, album and year come from trackInfo, or are
 * empty strings when it is null. The shoutcast field is always cleared.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262698TrackInfoCallback
        implements TrackInfoCallback {
    final Audio262698 audio;
    final AudioItem item;

    Audio262698TrackInfoCallback(final Audio262698 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(Audio262698.GETTING_INFO_DIALOG);
        audio.hideRefreshing();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before bindPlaylistAdapter and showDialog(2), so the dialog shows the
        // new values.
        audio.bindPlaylistAdapter();
        audio.showingTrackInfo = true;
        audio.updatePlaybackUi();
        audio.showDialog(Audio262698.TRACK_INFO_DIALOG);
    }
}

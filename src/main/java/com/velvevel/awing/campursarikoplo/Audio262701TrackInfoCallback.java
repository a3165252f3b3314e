package com.velvevel.awing.campursarikoplo;

/**
 * Callback that receives fetched track info for one item, fills the activity's info fields from
 * the item and the track info, and then shows the track-info dialog.
 */
final class Audio262701TrackInfoCallback implements TrackInfoCallback {
    final Audio262701 outer;
    final AudioItem item;

    Audio262701TrackInfoCallback(Audio262701 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(PlaylistScreen.GETTING_INFO_DIALOG);
        this.outer.stopFetchingTrackInfo();

        this.outer.infoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings, so the dialog shows
        // only the item's title and description.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.showTrackInfo();
        this.outer.showingTrackInfo = true;

        // Called here after the fields are filled in; the ShowInfoTask Runnable instead calls it
        // before filling them.
        this.outer.finishFetchingTrackInfo();
        this.outer.showDialog(PlaylistScreen.TRACK_INFO_DIALOG);
    }
}

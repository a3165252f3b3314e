/*
 * Callback that turns a TrackInfo result for one AudioItem into the track-info dialog on
 * Audio262705. It closes the getting-info dialog, resets and refills the track-info fields,
 * refreshes the adapter, updates the layout and shows the dialog. Title and description always
 * come from the item. Artist, album and year come from the info, or are blank when it is null.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262705TrackInfoCallback implements TrackInfoCallback {
    final Audio262705 outer;
    final AudioItem item;

    Audio262705TrackInfoCallback(final Audio262705 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(PlaylistScreen.GETTING_INFO_DIALOG);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoLayout();
        outer.showDialog(PlaylistScreen.TRACK_INFO_DIALOG);
    }
}

/*
 * Runnable that swaps the getting-info dialog for the track-info dialog of one AudioItem. It fills
 * only the item's title and description and blanks the artist, album, year and shoutcast fields.
 * The layout is updated before these fields are set, and the adapter is refreshed before the
 * dialog is shown.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262705ShowInfoTask implements Runnable {
    final Audio262705 outer;
    final AudioItem item;

    Audio262705ShowInfoTask(final Audio262705 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run()
    {
        outer.removeDialog(PlaylistScreen.GETTING_INFO_DIALOG);
        outer.resetTrackInfo();
        outer.updateTrackInfoLayout();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(PlaylistScreen.TRACK_INFO_DIALOG);
    }
}

/*
 * Runnable that shows the track-info dialog using only the item's own title and description, with
 * artist, album, year and shoutcast info set to empty strings.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262701ShowInfoTask implements Runnable {
    final Audio262701 outer;
    final AudioItem item;

    Audio262701ShowInfoTask(Audio262701 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The getting-info dialog is removed and fetching is stopped and finished before the info
        // fields are filled in.
        this.outer.removeDialog(PlaylistScreen.GETTING_INFO_DIALOG);
        this.outer.stopFetchingTrackInfo();
        this.outer.finishFetchingTrackInfo();

        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.showTrackInfo();
        // The flag is set after the fields are displayed and before the dialog is shown.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(PlaylistScreen.TRACK_INFO_DIALOG);
    }
}

/*
 * Runnable holding one Audio262698 screen and one AudioItem; when run, it writes the item alone
 * into the screen's track info fields and opens the info dialog.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262698ShowInfoTask
        implements Runnable {
    final Audio262698 audio;
    final AudioItem item;

    Audio262698ShowInfoTask(final Audio262698 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows only the item's own title and description, clearing every other field
     * before dialog 2 opens.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio262698.GETTING_INFO_DIALOG);
        audio.hideRefreshing();
        // This refresh runs before showingTrackInfo becomes true, whereas the track info callback
        // runs it afterwards.
        audio.updatePlaybackUi();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindPlaylistAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio262698.TRACK_INFO_DIALOG);
    }
}

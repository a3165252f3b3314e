/*
 * Runnable tied to one Audio262699 screen and one AudioItem; it writes the item alone into the
 * screen's track fields and opens dialog 2.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262699ShowInfoTask
        implements Runnable {
    final Audio262699 audio;
    final AudioItem item;

    Audio262699ShowInfoTask(final Audio262699 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows only the item's own title and description, clearing every other field
     * before dialog 2.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopRefreshSpinner();
        // Here updateSeekBar runs before showingTrackInfo becomes true, while the track info
        // callback calls it afterwards.
        audio.updateSeekBar();

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.bindPlaylistAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

/*
 * Shows the track-info dialog for an item using only its title and description, after clearing the
 * artist, album, year and shoutcast fields.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262703ShowInfoTask implements Runnable
{

    final Audio262703 owner;
    final AudioItem item;

	Audio262703ShowInfoTask(final Audio262703 arg, final AudioItem item) {
        owner = arg;
        this.item = item;
    }

    @Override
    public final void run() {
        // The loading dialog and spinner are cleared before the info dialog opens.
        owner.removeDialog(Audio262703.DIALOG_LOADING_TRACK_INFO);
        owner.stopRefreshSpinner();
        owner.updatePlaybackUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updatePlaylistView();
        // The flag is set before showDialog.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio262703.DIALOG_TRACK_INFO);
    }
}

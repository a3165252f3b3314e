/*
 * Receives looked-up track details and fills Audio262703's track-info fields with the item's title
 * and description plus the artist, album and year from the lookup, then opens the info dialog in
 * place of the loading one.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262703TrackInfoCallback implements TrackInfoCallback
{

    final Audio262703 owner;
    final AudioItem item;

	Audio262703TrackInfoCallback(final Audio262703 arg, final AudioItem item) {
        owner = arg;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(Audio262703.DIALOG_LOADING_TRACK_INFO);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updatePlaylistView();
        // The flag and playback UI are updated before showDialog, so the dialog opens on the
        // refreshed state.
        owner.showingTrackInfo = true;
        owner.updatePlaybackUi();
        owner.showDialog(Audio262703.DIALOG_TRACK_INFO);
    }
}

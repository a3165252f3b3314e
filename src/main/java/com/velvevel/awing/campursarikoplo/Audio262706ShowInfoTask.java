/*
 * Runnable that replaces the progress dialog with the track-info dialog for one item, using only
 * the item's own title and description. Artist, album, year and shoutcast are blanked, so nothing
 * left over from a previously shown track appears, and showingTrackInfo is set before the dialog
 * is shown.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262706ShowInfoTask
    implements Runnable
{

    final AudioItem item;
    final Audio262706 activity;

    Audio262706ShowInfoTask(Audio262706 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(PlaylistScreen.GETTING_INFO_DIALOG);
        activity.resetTrackInfo();
        activity.prepareDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(PlaylistScreen.TRACK_INFO_DIALOG);
    }
}

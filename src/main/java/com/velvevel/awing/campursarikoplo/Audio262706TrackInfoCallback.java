/*
 * Callback that, when track metadata arrives, swaps the progress dialog for the track-info dialog.
 * Artist, album and year come from the result, or are set to empty strings when the result is
 * null, so the dialog still opens. The title and description always come from the item, and
 * shoutcast is always blank. Here prepareDialog runs after prepareTrackInfo and just before
 * showDialog.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262706TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio262706 activity;
    final AudioItem item;

    Audio262706TrackInfoCallback(Audio262706 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(PlaylistScreen.GETTING_INFO_DIALOG);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareDialog();
        activity.showDialog(PlaylistScreen.TRACK_INFO_DIALOG);
    }
}

package com.velvevel.awing.campursarikoplo;

/**
 * Screen listing an audio playlist with playback controls, bound to AudioService while started.
 * The playlist holds a podcast feed, so it comes from Audio262706_PlaylistManager through
 * broadcasts: loaded from its saved copy, or expanded from the resource arrays when there is none.
 * A track's context menu shows its info.
 */
public class Audio262706 extends ExpandablePlaylistScreen
{
    int getTitleId() {return R.string.Audio262706_activity_title;}
    int getRowLayoutId() {return R.layout.audio_list_row_audio262706;}

    String getPlaylistManagerName() {return "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager";}
    Class<?> getPlaylistManagerClass() {return Audio262706_PlaylistManager.class;}
    String getPlaylistFileName() {return "Audio262706_playlist.json";}
    String getPlaylistId() {return "Audio262706/playlist_744466_617121_262706";}
    int[] getTrackArrayIds() {
        return new int[] {R.array.Audio262706_track_files, R.array.Audio262706_track_titles,
                R.array.Audio262706_track_descriptions, R.array.Audio262706_track_types};}
    PlaylistStatus getPlaylistStatus() {return Audio262706_PlaylistManager.getStatus(this);}
    boolean isSavingOrExpanding() {return Audio262706_PlaylistManager.isSavingOrExpanding(this);}
    void setManagerPlaylist(final Playlist playlist) {Audio262706_PlaylistManager.setCurrentPlaylist(playlist);}
    Playlist getManagerPlaylist() {return Audio262706_PlaylistManager.getCurrentPlaylist();}

    //////////////////////////////////////////
    //   Track info
    //////////////////////////////////////////

    volatile String lastInfoUrl;

    String getLastBadUrl() {return lastInfoUrl;}
    HttpInfoTask.PlaylistCallback createStatusCallback(final AudioItem audioItem) {return new Audio262706LoadListener(this, audioItem);}
    TrackInfoCallback createTagCallback(final AudioItem audioItem) {return new Audio262706TrackInfoCallback(this, audioItem);}
    Runnable createItemInfoTask(final AudioItem audioItem) {return new Audio262706ShowInfoTask(this, audioItem);}
    Runnable createErrorTask() {return new Audio262706ErrorTask(this);}

    /**
     * The lookup is over: no task or pending item stays recorded, so neither a cancel of the
     * progress dialog nor a later screen acts on it.
     */
    void resetTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * New info opens at the top of the track info view.
     */
    void prepareDialog()
    {
        scrollTrackInfoToTop();
    }

    /**
     * Receives a live stream's status through Audio262706LoadListener.
     */
    static void showTrackInfo(final Audio262706 activity, final AudioItem audioItem, final StreamInfo trackInfo)
    {
        activity.resetTrackInfo();
        activity.showStreamInfo(audioItem, trackInfo);
    }

    /**
     * As with this screen's helpers, the view is opened at its top before the dialog shows.
     */
    @Override
    void prepareStreamInfo(final String title, final String shoutcast, final String description)
    {
        super.prepareStreamInfo(title, shoutcast, description);
        prepareDialog();
    }

    @Override
    void fillTrackInfoDialog()
    {
        prepareTrackInfo();
    }

    /**
     * Fills the track info view from the fields.
     */
    void prepareTrackInfo()
    {
        fillTrackInfoView(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription);
    }
}

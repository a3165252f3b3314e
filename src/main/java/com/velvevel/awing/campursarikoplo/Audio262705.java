package com.velvevel.awing.campursarikoplo;

/**
 * Screen listing an audio playlist built straight from its resource arrays, with playback
 * controls, bound to AudioService while started. A track's context menu shows its info.
 */
public class Audio262705 extends PlaylistScreen
{
    int getTitleId() {return R.string.Audio262705_activity_title;}
    int getRowLayoutId() {return R.layout.audio_list_row_audio262705;}

    @Override
    void createPlaylist()
    {
        // The playlist does not need expanding
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio262705/playlist_744466_617121_262705";
        final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                R.array.Audio262705_track_files, R.array.Audio262705_track_titles,
                R.array.Audio262705_track_descriptions, R.array.Audio262705_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();
        refreshPlaylistAdapter();
    }

    //////////////////////////////////////////
    //   Track info
    //////////////////////////////////////////

    volatile String lastInfoUrl;

    String getLastBadUrl() {return lastInfoUrl;}
    HttpInfoTask.PlaylistCallback createStatusCallback(final AudioItem audioItem) {return new Audio262705LoadListener(this, audioItem);}
    TrackInfoCallback createTagCallback(final AudioItem audioItem) {return new Audio262705TrackInfoCallback(this, audioItem);}
    Runnable createItemInfoTask(final AudioItem audioItem) {return new Audio262705ShowInfoTask(this, audioItem);}
    Runnable createErrorTask() {return new Audio262705ErrorTask(this);}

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
     * Receives a live stream's status through Audio262705LoadListener.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final StreamInfo trackInfo)
    {
        resetTrackInfo();
        showStreamInfo(audioItem, trackInfo);
    }

    @Override
    void fillTrackInfoDialog()
    {
        updateTrackInfoLayout();
    }

    /**
     * Fills the track info view from the fields. The view opens at its top.
     */
    void updateTrackInfoLayout()
    {
        fillTrackInfoView(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription);
        scrollTrackInfoToTop();
    }
}

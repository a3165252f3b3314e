package com.velvevel.awing.campursarikoplo;

import android.os.Bundle;

/**
 * Screen listing an audio playlist with playback controls, bound to AudioService while started.
 * The playlist holds a podcast feed, so it comes from Audio262701_PlaylistManager through
 * broadcasts: loaded from its saved copy, or expanded from the resource arrays when there is none.
 * A track's context menu shows its info.
 */
public class Audio262701 extends ExpandablePlaylistScreen
{
    int getTitleId() {return R.string.Audio262701_activity_title;}
    int getRowLayoutId() {return R.layout.audio_list_row_audio262701;}

    String getPlaylistManagerName() {return "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager";}
    Class<?> getPlaylistManagerClass() {return Audio262701_PlaylistManager.class;}
    String getPlaylistFileName() {return "Audio262701_playlist.json";}
    String getPlaylistId() {return "Audio262701/playlist_744466_617121_262701";}
    int[] getTrackArrayIds() {
        return new int[] {R.array.Audio262701_track_files, R.array.Audio262701_track_titles,
                R.array.Audio262701_track_descriptions, R.array.Audio262701_track_types};}
    PlaylistStatus getPlaylistStatus() {return Audio262701_PlaylistManager.getStatus(this);}
    boolean isSavingOrExpanding() {return Audio262701_PlaylistManager.isSavingOrExpanding(this);}
    void setManagerPlaylist(final Playlist playlist) {Audio262701_PlaylistManager.setCurrentPlaylist(playlist);}
    Playlist getManagerPlaylist() {return Audio262701_PlaylistManager.getCurrentPlaylist();}

    //////////////////////////////////////////
    //   Track info
    //////////////////////////////////////////

    /**
     * The texts of the track info dialog, which this screen's helpers keep here rather than in the
     * trackInfo fields.
     */
    String infoTitle;
    String infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    volatile String lastInfoUrl;

    /**
     * The texts of the track info dialog are saved and restored from these fields, under the
     * keys PlaylistScreen uses for its own.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
    }

    String getLastBadUrl() {return lastInfoUrl;}
    HttpInfoTask.PlaylistCallback createStatusCallback(final AudioItem audioItem) {return new Audio262701LoadListener(this, audioItem);}
    TrackInfoCallback createTagCallback(final AudioItem audioItem) {return new Audio262701TrackInfoCallback(this, audioItem);}
    Runnable createItemInfoTask(final AudioItem audioItem) {return new Audio262701ShowInfoTask(this, audioItem);}
    Runnable createErrorTask() {return new Audio262701ErrorTask(this);}

    /**
     * The lookup task is over: a cancel of the progress dialog finds no task to stop.
     */
    void stopFetchingTrackInfo()
    {
        infoTask = null;
    }

    /**
     * The pending item is done with, so no later screen fetches it again.
     */
    void finishFetchingTrackInfo()
    {
        pendingItem = null;
    }

    /**
     * Receives a live stream's status through Audio262701LoadListener.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
    {
        stopFetchingTrackInfo();
        finishFetchingTrackInfo();
        showStreamInfo(audioItem, trackInfo);
    }

    @Override
    void prepareStreamInfo(final String title, final String shoutcast, final String description)
    {
        infoTitle = title;
        infoShoutcast = shoutcast;
        infoAlbum = infoArtist = infoYear = "";
        infoDescription = description;
    }

    @Override
    void fillTrackInfoDialog()
    {
        showTrackInfo();
    }

    /**
     * Fills the track info view from the fields. The view opens at its top.
     */
    void showTrackInfo()
    {
        fillTrackInfoView(infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription);
        scrollTrackInfoToTop();
    }
}

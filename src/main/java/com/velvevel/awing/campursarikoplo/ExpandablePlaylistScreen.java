package com.velvevel.awing.campursarikoplo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A playlist screen whose playlist holds a podcast feed, so it comes from the screen's playlist
 * manager through broadcasts: loaded from its saved copy, or expanded from the resource arrays
 * when there is none. The screen hands it to the manager to save when it stops.
 */
public abstract class ExpandablePlaylistScreen extends PlaylistScreen
{
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. Used as the max age of a saved
     * playlist.
     */
    private static final long millisecsPerDay = 86400000L;

    /**
     * What the manager's action and broadcast names start with, such as
     * "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager".
     */
    abstract String getPlaylistManagerName();

    abstract Class<?> getPlaylistManagerClass();

    /**
     * The file the manager loads the playlist from and saves it to.
     */
    abstract String getPlaylistFileName();

    abstract String getPlaylistId();

    /**
     * The ids of the track files, titles, descriptions and types arrays, in that order.
     */
    abstract int[] getTrackArrayIds();

    /**
     * This and the next three call the manager's own getStatus, isSavingOrExpanding,
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    abstract PlaylistStatus getPlaylistStatus();

    abstract boolean isSavingOrExpanding();

    abstract void setManagerPlaylist(Playlist playlist);

    abstract Playlist getManagerPlaylist();

    @Override
    void createPlaylist()
    {
        // The playlist is expandable so ask the Playlist Manager to load it
        loadPlaylist(millisecsPerDay);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(getPlaylistManagerName() + ".broadcast.PLAYLIST_LOADED");
            filter.addAction(getPlaylistManagerName() + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getPlaylistManagerName() + ".broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // A list that the manager expanded or saved while the screen was stopped is taken up
        // again: an EXPANDED status is expanded again, a SAVED one is reloaded with a one-day max
        // age, and any other status is ignored.
        final PlaylistStatus status = getPlaylistStatus();
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(millisecsPerDay);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so this save does not overlap
        // one the manager is running on the playlist file.
        if (playlist != null && !isSavingOrExpanding())
        {
            savePlaylist();
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge)
    {
        final Intent loadIntent = new Intent(getPlaylistManagerName() + ".action.LOAD",
                null, this, getPlaylistManagerClass());
        loadIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());
        loadIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Starts the Playlist Manager's EXPAND action with the resource array ids and the file name in
     * the extras. SAVE_AFTER_EXPANDING is true, so the result is also saved. The outcome arrives
     * through PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent(getPlaylistManagerName() + ".action.EXPAND",
                null, getApplicationContext(), getPlaylistManagerClass());
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = getPlaylistId();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // The empty playlist carrying the id and owner is set before startService, so it is in
        // place when the intent is handled.
        setManagerPlaylist(builder.build());

        final int[] trackArrayIds = getTrackArrayIds();
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID",
                trackArrayIds[0]);
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID",
                trackArrayIds[1]);
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackArrayIds[2]);
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                trackArrayIds[3]);
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
    }

    private void savePlaylist()
    {
        // Hand the current playlist to the Playlist Manager, which saves it
        final Intent saveIntent = new Intent(getPlaylistManagerName() + ".action.SAVE",
                null, this, getPlaylistManagerClass());
        saveIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());

        // The playlist is passed through the manager's static slot, which is set before the SAVE
        // intent starts.
        setManagerPlaylist(playlist);

        startService(saveIntent);
    }

    private PlaylistManagerReceiver playlistReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ((getPlaylistManagerName() + ".broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No saved copy could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;
            }

            // PLAYLIST_LOADED or PLAYLIST_EXPANDED. Whether the service plays the list shown until
            // now, or none, is worked out before playlist is replaced.
            final boolean servicePlayingActivityList = playerService != null &&
                    (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
            final Playlist updatedPlaylist = getManagerPlaylist();
            if (updatedPlaylist != null)
            {
                playlist = updatedPlaylist;
                refreshPlaylistAdapter();
                resumeTrackInfo();
                // A loaded playlist is saved again at once; the EXPAND intent already asks the
                // manager to save after expanding.
                if ((getPlaylistManagerName() + ".broadcast.PLAYLIST_LOADED").equals(action))
                {
                    savePlaylist();
                }
                if (servicePlayingActivityList)
                {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                }
                else if (playerService != null)
                {
                    // The screen showed no list or another one, as after a rotation: a service
                    // already playing this list shares it, and the controls show what it plays.
                    joinServicePlaylist();
                }
            }
        }
    }
}

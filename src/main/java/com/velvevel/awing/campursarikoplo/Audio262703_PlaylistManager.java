/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast. A load reads a stored playlist, keeps
 * it only if it is young enough, and holds it in the static lastPlaylist. An expand rebuilds that
 * playlist with tracks from four string-array resources and may then save it, while a save writes
 * lastPlaylist to a named file. Every state change goes through setStatus, which also persists it
 * to shared preferences so the static getStatus helpers can read it from any context. Cancel
 * requests are handled on the main thread in onStartCommand, which flags the running task.
 */
package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio262703_PlaylistManager extends IntentService {
    /**
     * Intent actions handled by onHandleIntent; CANCEL takes effect earlier, in onStartCommand.
     */
    private static final String MAIN_ACTION_LOAD =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.action.LOAD";
    private static final String MAIN_ACTION_EXPAND =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.action.EXPAND";
    private static final String MAIN_ACTION_SAVE =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.action.SAVE";
    private static final String MAIN_ACTION_CANCEL =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back; each is sent with CATEGORY_DEFAULT, and ERROR and NOT_LOADED
     * also carry the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for EXPAND, and only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME =
            "com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String EMPTY = "";
    /**
     * 24 hours, since 24 × 60 × 60 × 1000 = 86,400,000 ms; used when a LOAD intent has no
     * EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance and is shared with callers through the
     * package-level accessors; LOAD and EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static Playlist lastPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;

    public Audio262703_PlaylistManager() {
        super("Audio262703_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // loadTask also holds the writer during a save, so it is not flagged while status is
        // SAVING. Loads are only flagged through their cancelMode field.
        if (status != PlaylistStatus.SAVING &&
                (loadTask != null && (loadTask.isRunning() || loadTask.isPending()))) {
            loadTask.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (MAIN_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which flags any task that is still
                // running or pending.
                stopSelf();
            }
        }
        // The intent is still passed on and queued, including a CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (MAIN_ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING; the error
                // broadcast has no filename extra when it was null.
                if (filename == null || EMPTY.equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result: even a loaded playlist is dropped and
                // reported as CANCELLED_LOADING.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistIntent);
                } else if (playlist != null) {
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is set before the broadcast because the intent carries only the
                    // filename; receivers fetch the playlist through getLastPlaylist. The status
                    // stays FRESH from loadPlaylist.
                    lastPlaylist = playlist;
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistIntent);
                }
            } else if (MAIN_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean save = false;
                // Expansion needs a playlist left by an earlier LOAD or EXPAND; without one it
                // fails with ERROR_EXPANDING and the broadcast carries only the status.
                final Playlist partial = lastPlaylist;
                if (partial == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = partial.id;
                // Resource ids default to 0 when absent; all four are passed to getStringArray, so
                // each should name a string-array resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so the save flag is read; savePlaylist
                // later turns the null name into ERROR_SAVING.
                if (!EMPTY.equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partial.id);
                    return;
                } else if (partial != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder is kept in expandTask so a cancel from the main thread can
                        // reach it while addTracks runs.
                        expandTask = new Playlist.PlaylistBuilder(partial.id, partial.title);
                        if (expandTask != null) {
                            String[] expandedFilenames = r.getStringArray(filesResId);
                            String[] expandedTitles = r.getStringArray(titlesResId);
                            String[] expandedDescs = r.getStringArray(descriptionsResId);
                            String[] expandedTrackTypes = r.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder expander = expandTask;
                            // Metadata is copied from the partial playlist; only the tracks come
                            // from the resources.
                            expander.description = partial.description;
                            expander.category = partial.category;
                            expander.artwork = partial.artwork;
                            expander.type = partial.type;
                            playlist = expander.addTracks(expandedFilenames, expandedTitles,
                                    expandedDescs, expandedTrackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a built playlist is discarded when
                // the builder was cancelled.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast for the same reason as after a load: the
                    // intent carries only the id.
                    lastPlaylist = playlist;
                    playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    sendBroadcast(playlistIntent);
                    // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then either SAVED or ERROR.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (MAIN_ACTION_SAVE.equals(action)) {
                // Saves whatever the last LOAD or EXPAND left in lastPlaylist; a null playlist or
                // an empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (MAIN_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and is fresh enough; every other outcome
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // now is taken before load, so the age is measured from when the load started.
                final long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    final long age = now - loadTask.timestamp;
                    // A maxAge of zero or less turns the check off. With the default 86,400,000
                    // ms, a file stamped 3,600,000 ms before now is FRESH and one stamped
                    // 90,000,000 ms before is STALE; a timestamp in the future gives a negative
                    // age and is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !EMPTY.equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The write goes through a PlaylistLoader that wraps the playlist to save.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    // SAVED is set before the broadcast; an IOException skips the broadcast and
                    // reports ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistIntent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field that broadcastError reads and persists the name; commit writes
     * synchronously on this worker thread, so a getStatus call made right after sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status through any context and gives UNKNOWN when none has been written yet;
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for both LOADING and EXPANDING; SAVING, and any finished or error status, give false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports the current status field, so callers set the status before calling this; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(playlistIntent);
    }
}

package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.velvevel.awing.campursarikoplo.Playlist.PlaylistBuilder;
import com.velvevel.awing.campursarikoplo.Playlist.PlaylistLoader;
import com.velvevel.awing.campursarikoplo.Playlist.PlaylistLoader.LoadCancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A started service for loading, expanding and saving a Playlist.
 */

public class Audio262706_PlaylistManager extends IntentService {
    /**
     * Senders and receivers match these strings exactly. Changing one requires the same change
     * wherever it is used.
     */
    private static final String
        ACTION_LOAD   = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager.action.LOAD",
        ACTION_SAVE   = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager.action.SAVE",
        ACTION_EXPAND = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager.action.EXPAND",
        ACTION_CANCEL = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager.action.CANCEL",
        BROADCAST_PLAYLIST_LOADED     = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_SAVED      = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED   = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_NOT_LOADED = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_ERROR = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager.broadcast.ERROR",
        EXTRA_FILENAME = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_STATUS = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS",
        EXTRA_PLAYLIST_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_FILES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        PREF_FILE_NAME = "com.velvevel.awing.campursarikoplo.Audio262706.PlaylistManager",
        PREF_STATUS = "STATUS";

    // Last loaded or expanded Playlist; may also be set by the caller.
    private static Playlist currentPlaylist;
    /**
     * This is static, so it outlives service instances within the process and is shared by all of
     * them.
     */
    static void setCurrentPlaylist(Playlist playlist) { Audio262706_PlaylistManager.currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return Audio262706_PlaylistManager.currentPlaylist; }

    // Loads, builds and saves Playlists.
    private volatile PlaylistLoader loader;
        private volatile PlaylistBuilder builder;

    // Status of loading, building or saving.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Cancelled. Set by onStartCommand() on ACTION_CANCEL.
    private volatile boolean cancelled;


    /** === Service === */

    public Audio262706_PlaylistManager() {
        // The name of the worker thread that runs onHandleIntent().
        super("Audio262706_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // PlaylistManager service is being destroyed, thus cancel everything if possible,
        // except a loader that is currently saving.

        if (status != PlaylistStatus.SAVING) {
        // A load in progress is cancelled by setting cancelMode, not by a method call.
        if (loader   != null && (loader.isPending() || loader.isRunning())) loader.cancelMode  = LoadCancelMode.CANCEL;
        }

        // Unlike the loader, the builder is cancelled even while saving.
        if (builder  != null && (builder.isPending()  || builder.isRunning()))  builder.cancel();

        super.onDestroy();
    }

    /**
     * onStartCommand() is invoked by startService(Intent intent) even if the service is already
     * started, while onHandleIntent() only gets the Intents one after another.
     * Thus, we need to check for ACTION_CANCEL here, otherwise onHandleIntent() would be called with
     * this Intent after the Intent currently being executed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent() may still be busy on the worker
        // thread. The volatile fields carry the cancel request across. The cancelled flag is never
        // cleared for the life of this service instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader  != null) { loader.cancelMode  = LoadCancelMode.CANCEL; }
            if (builder != null) { builder.cancel(); }
            // IntentService quits its worker looper on destroy, so Intents still queued behind the
            // current one are dropped.
            stopSelf();
        }
        // The cancel Intent is still queued; onHandleIntent() ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /** === onHandleIntent === */

    /**
     * Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE on the service's worker thread.
     * @param intent Intent parameter for action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /**
             * Load a Playlist from the given file.
             *
             * Response:
             * broadcasts BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED.
             */
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxDurationMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name reports ERROR_LOADING, and the broadcast carries no file
                // name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist p = loadPlaylist(fileName, maxDurationMillisecs);

                    // Cancellation wins over the result. A playlist that loaded completely is
                    // discarded and CANCELLED_LOADING is reported. The builder checked here may be
                    // left over from an earlier expand by this instance.
                    boolean loadCancelled = (cancelled) || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled());
                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        // Broadcast result of loading the Playlist.
                        if (p != null) {
                            // Send broadcast with intent; the Playlist is kept as the current one.
                            if (p != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before sending, so receivers calling
                                // getCurrentPlaylist() see the new playlist.
                                setCurrentPlaylist(p);
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Send broadcast with intent, no Playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);

                        }
                    }
                }
            }
            /**
             * Expand the current Playlist from resource arrays.
             *
             * Response:
             * broadcasts BROADCAST_PLAYLIST_EXPANDED.
             */
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getCurrentPlaylist();
                String playlistId = null;
                if (p != null) {
                    playlistId = p.id;
                    // All four resource IDs default to 0 when missing. getStringArray() rejects 0
                    // with Resources.NotFoundException, so every extra must be supplied.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test. savePlaylist() then rejects it and sends
                    // an error broadcast after the EXPANDED one.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        expanded = null;
                        return;
                    }
                    else {
                        expanded = executeExpand(p, resIdFiles, resIdTitles, resIdDescriptions, resIdTrackTypes);
                    }

                    // A cancel that arrives during build() overrides the result, even if a
                    // playlist was built.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if(expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Send broadcast with intent; the Playlist is kept as the current one.
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so receivers see the expanded playlist, not
                                // the original.
                                setCurrentPlaylist(expanded);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded,fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is no id, so the error broadcast has no
                    // EXTRA_PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            /**
             * Save the current Playlist to the given file.
             *
             * Response:
             * savePlaylist() broadcasts BROADCAST_PLAYLIST_SAVED.
             */
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist p = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p,fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Builds an expanded Playlist from the given Playlist and resource arrays.
     * @return Expanded Playlist, or null.
     */
    private Playlist executeExpand(Playlist p, int resIdFiles, int resIdTitles, int resIdDescriptions, int resIdTrackTypes) {
        Playlist expanded = null;
        if (p != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The builder is stored in the field before building so onStartCommand() and
                // onDestroy() can cancel it from the main thread.
                builder = new PlaylistBuilder(p.id, p.title);
                if (builder != null) {
                    String[] files = resources.getStringArray(resIdFiles);
                    String[] titles = resources.getStringArray(resIdTitles);
                    String[] descriptions = resources.getStringArray(resIdDescriptions);
                    String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                    PlaylistBuilder b = builder;
                    b.category = p.category;
                    b.artwork = p.artwork;
                    b.description = p.description;
                    b.version = p.version;
                    expanded = b.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expanded;
    }

    /**
     * @param fileName Name of the file to be loaded.
     * @param maxAgeMillisecs Maximum age of the loaded Playlist; not checked if not positive.
     * @return Playlist object loaded, or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist p = null;
        // The loader is stored in the field before load() so its cancelMode can be set from the
        // main thread.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // A Playlist older than maxAgeMillisecs is reported as stale and not returned.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load throws nothing, leaves the status at LOADING and returns null;
                // a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The time was read before load() ran, so the time spent loading does not add
                    // to the age.
                    long age = currentTimeMillis - loader.timestamp;
                    // Age is measured from the loader's timestamp. A negative age, meaning a
                    // timestamp in the future, counts as stale too. With the default of 86400000
                    // ms (24 h), a playlist saved 25 h ago gives age 90000000 and is rejected. A
                    // limit of zero or less turns the check off.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * @param playlist Playlist to save.
     * @param fileName Name of the file to save the playlist to. A PlaylistManager broadcast is
     *                 sent if saved, an error broadcast otherwise.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // This also catches ACTION_SAVE with no current playlist, which ends as ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loading loader. onDestroy() leaves it running while the status is
            // SAVING so the file is written in full.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets 'status' and stores so it can be retrieved from, for example, a different activity.
     * @param status Status to be set, which will be serialized.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // getStatus() must use the same file name and mode, or it reads a different preferences
        // file.
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so a component calling getStatus() right after
                // sees the new value. Blocking is acceptable because setStatus() is only called
                // from onHandleIntent() on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * @return The PlaylistStatus that has been serialized by setStatus().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                // Status is stored by enum name, so renaming a PlaylistStatus constant breaks
                // values already stored. valueOf() then throws IllegalArgumentException.
                s = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * @param context Context from where context.getSharedPreferences(...) will be invoked.
     * @return Whether status was set (by setStatus()) to PlaylistStatus.EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXTRA_STATUS is always attached. The file name and playlist id are attached only when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName   != null) intent.putExtra(EXTRA_FILENAME,   fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }
}

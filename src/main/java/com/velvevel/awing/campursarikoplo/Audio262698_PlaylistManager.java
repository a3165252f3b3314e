/*
 * IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a broadcast. Intents are handled one at a time in onHandleIntent. The result is kept
 * in the static currentPlaylist, which EXPAND and SAVE read and which LOAD and EXPAND replace.
 * Every phase change goes through setStatus, which also writes the status name to shared
 * preferences so other components can poll it through getStatus and the is-helpers. A CANCEL
 * intent is acted on in onStartCommand on the main thread, since the worker may still be busy with
 * an earlier intent.
 */
package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio262698_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager";

    private static final String ACTION_EXPAND = "com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.action.CANCEL";

    /**
     * Static, so it outlives each service instance between intents and can also be set from
     * outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while setStatus writes it on the
     * worker thread; other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the task in progress so onStartCommand and onDestroy can cancel it from the main
     * thread; savePlaylist replaces loader with one built for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Only ever set to true, so once a CANCEL arrives it affects every later intent this instance
     * handles.
     */
    private volatile boolean cancelled;

    public Audio262698_PlaylistManager() {
        // The string becomes the name of the IntentService worker thread.
        super("Audio262698_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader working while the status is SAVING is not cancelled, so a save is allowed to
        // finish. Any other pending or running load is switched to CANCEL mode.
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        }

        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so it can reach work the worker is
        // already doing. The CANCEL intent is still passed to super and queued, and onHandleIntent
        // later ignores it.
        if (intent != null && "com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
            }

            if (this.builder != null) {
                this.builder.cancel();
            }

            // Asks the service to stop; onDestroy then runs its own cancellation checks on
            // whatever is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        Intent result;
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to one day; loadPlaylist treats zero or a
                // negative value as no age limit.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled()
                            || this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        result = null;
                        if (playlist != null) {
                            result = new Intent();
                            result.setAction(
                                    "com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new playlist. The
                            // status stays FRESH, as set by loadPlaylist.
                            currentPlaylist = playlist;
                            result.putExtra(
                                    "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                                    filename);
                            this.sendBroadcast(result);
                        }
                    } else {
                        // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        result = new Intent();
                        result.setAction(
                                "com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory("android.intent.category.DEFAULT");
                        result.putExtra(
                                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS",
                                this.status.name());
                        result.putExtra(
                                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                                filename);
                        this.sendBroadcast(result);
                    }
                }
            } else {
                Playlist playlist;
                Resources resources;
                String[] titles = null;
                String[] descs = null;
                String[] trackTypes = null;
                String playlistId = null;
                int filenamesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                int titlesResId = 0;
                if (Audio262698_PlaylistManager.ACTION_EXPAND
                        .equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND rebuilds currentPlaylist from its own metadata plus four string-array
                    // resources whose ids arrive as int extras, each defaulting to 0.
                    final Playlist source = playlist = Audio262698_PlaylistManager.currentPlaylist;
                    if (source != null) {
                        playlistId = source.id;
                        filenamesResId = intent.getIntExtra(
                                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID", 0);
                        descriptionsResId = intent.getIntExtra(
                                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                        trackTypesResId = intent.getIntExtra(
                                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                        titlesResId = intent.getIntExtra(
                                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final String filename = intent.getStringExtra(
                                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME");
                        // A null filename passes this check; when saveAfterExpanding is set,
                        // savePlaylist then rejects a null or empty name with ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                        playlist = null;
                        // Cancellation is checked before any resource is read, and the error
                        // carries the source playlist id.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, source.id);
                            return;
                        } else if (source != null && (resources = this.getResources()) != null) {
                            titles = null;
                            descs = null;
                            trackTypes = null;
                            String[] files;
                            // The builder is stored in the field before the arrays are read, so a
                            // CANCEL arriving during the build can reach it.
                            this.builder = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (this.builder != null) {
                                files = resources.getStringArray(filenamesResId);
                                titles = resources.getStringArray(titlesResId);
                                descs = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder playlistBuilder = this.builder;
                                // Only the tracks come from resources; the descriptive fields are
                                // copied from the source playlist.
                                playlistBuilder.description = source.description;
                                playlistBuilder.author = source.author;
                                playlistBuilder.artwork = source.artwork;
                                playlistBuilder.category = source.category;

                                playlist = playlistBuilder.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                        // The builder's cancel state is tested before the result, so a cancelled
                        // build reports CANCELLED_EXPANDING with the id captured from the source.
                        if (this.builder != null && this.builder.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                        } else if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                result = new Intent();
                                result.setAction(
                                        "com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                result.addCategory("android.intent.category.DEFAULT");
                                // As in LOAD, the shared playlist is replaced before the broadcast
                                // so receivers read the expanded one.
                                Audio262698_PlaylistManager.currentPlaylist = playlist;
                                result.putExtra(
                                        "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                this.sendBroadcast(result);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // to SAVING and then to SAVED or ERROR_SAVING, each with its own
                            // broadcast.
                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    } else {
                        // Nothing is held in currentPlaylist, so the error carries neither a
                        // filename nor a playlist id.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                } else if ("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.action.SAVE"
                        .equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    final String filename = intent.getStringExtra(
                            "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME");
                    // Saves whatever currentPlaylist holds; a null playlist or a missing filename
                    // ends in ERROR_SAVING.
                    this.savePlaylist(Audio262698_PlaylistManager.currentPlaylist, filename);
                } else if (Audio262698_PlaylistManager.ACTION_CANCEL.equals(action)) {
                    // CANCEL reaching the worker does nothing here: onStartCommand handled it.
                }
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh, otherwise null. Sets FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, and leaves the status unchanged if the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load, so the time the load takes is not counted in the
                // age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long lastModified = this.loader.timestamp;
                    final long age = now - lastModified;
                    // Example: with a one-day limit of 86400000 ms and a timestamp two hours old,
                    // the age is 7200000, so the status is FRESH. A timestamp in the future gives
                    // a negative age, which counts as STALE unless the limit is zero or less.
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {

                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // Set again because savePlaylist is also reached from EXPAND, where the status is
            // EXPANDED at this point.
            this.setStatus(PlaylistStatus.SAVING);
            // The saving loader goes into the shared field so onDestroy sees it, and with status
            // SAVING it does not cancel it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                // SAVED is recorded only after save returns without an exception, and the
                // broadcast carries just the filename.
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
            } catch (final IOException e) {

                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }

    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPreferences = this
                .getSharedPreferences(Audio262698_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // commit writes synchronously before returning, unlike apply, so a getStatus call
                // right after this sees the new value.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the service has never recorded a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(Audio262698_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Audio262698_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it needs no reference to a running service and reflects the
     * last recorded phase even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio262698_PlaylistManager.getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio262698_PlaylistManager.getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status extra is the current field value, so each caller runs setStatus before
        // calling this method.
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        this.sendBroadcast(intent);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step writes its PlaylistStatus both to a field and to shared preferences, so other
 * components can poll it through readStatus and the is... helpers. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save requests read. Cancel intents
 * are caught in onStartCommand on the main thread, so they can reach the loader or expander still
 * running for an earlier intent. Every outcome is announced by a broadcast with CATEGORY_DEFAULT.
 */
package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists on a background thread and records the
 * status of the current operation in shared preferences. Results are announced by broadcasts.
 */
public class Audio262700_PlaylistManager extends IntentService {
    /**
     * Action strings matched in onHandleIntent; ACTION_CANCEL is also checked in onStartCommand
     * before the intent is queued.
     */
    static final String ACTION_LOAD = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.action.CANCEL";

    /**
     * Each finished request sends one of these: LOADED, NOT_LOADED, EXPANDED or SAVED on success,
     * or ERROR for a rejected, failed or cancelled request.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name(), so a receiver can turn it back into a PlaylistStatus with valueOf.
     */
    static final String EXTRA_STATUS = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, used when a load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Name of the private shared preferences file that holds the status, written by setStatus and
     * read by readStatus.
     */
    private static final String PLAYLISTMGR_ID = "com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible there. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the work that
     * onHandleIntent is doing on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives any one service instance and is shared with callers of the static
     * getter and setter. It holds the result of the last successful load or expand.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio262700_PlaylistManager() {
        super("Audio262700_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so the file can be written to the end.
        // In any other state, a pending or running load is switched to CANCEL mode.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on and queued; a cancel then reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the file name is checked, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // With a null name, the error broadcast has no EXTRA_FILENAME.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist rPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // The expander field may still hold the builder from an earlier expand in this
                    // service instance, so its cancelled state also turns this load into
                    // CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (rPlaylist != null) {
                        if (rPlaylist != null) {
                            Intent finishedIntent = new Intent();
                            finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a fresh, non-cancelled load;
                            // loadPlaylist has already set the status to FRESH.
                            currentPlaylist = rPlaylist;
                            finishedIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(finishedIntent);
                        }
                    } else {
                        // Not loaded, not canceled.
                        Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE for
                        // a file older than the maximum age, or NOT_FOUND for a missing file.
                        finishedIntent.putExtra(EXTRA_STATUS, status.name());
                        finishedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(finishedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expand; without one, it
                // ends at once with ERROR_EXPANDING.
                final Playlist thePlaylist = getCurrentPlaylist();
                if (thePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    Playlist rPlaylist = null;
                    // Kept so the error broadcasts after building still name the base playlist.
                    final String basePlaylistId = thePlaylist.id;
                    // A missing extra gives resource id 0.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // A null name passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before building starts ends the request here, and
                    // nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thePlaylist.id);
                        return;
                    } else {
                        if (thePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the field before tracks are added, so a
                                // cancel from onStartCommand can reach it during addTracks and
                                // build.
                                playlistExpander = new Playlist.PlaylistBuilder(
                                        thePlaylist.id,
                                        thePlaylist.title);
                                if (playlistExpander != null) {
                                    // The four arrays are read from resources and handed together
                                    // to addTracks.
                                    final String[] filesArray = resources
                                            .getStringArray(filesResId);
                                    final String[] titlesArray = resources
                                            .getStringArray(titlesResId);
                                    final String[] descArray = resources
                                            .getStringArray(descsResId);
                                    final String[] typesArray = resources
                                            .getStringArray(typesResId);
                                    // Copies these settings from the base playlist so the expanded
                                    // one keeps them; the id and title go in through the
                                    // constructor.
                                    playlistExpander.urlPrefix = thePlaylist.urlPrefix;
                                    playlistExpander.fileExtension = thePlaylist.fileExtension;
                                    playlistExpander.titleFormat = thePlaylist.titleFormat;
                                    playlistExpander.extraFlags = thePlaylist.extraFlags;
                                    rPlaylist = playlistExpander.addTracks(filesArray,
                                            titlesArray, descArray, typesArray)
                                            .build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so even if build returned a playlist, a
                    // cancelled builder ends as CANCELLED_EXPANDING and the result is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Canceled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (rPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        // Not canceled and rPlaylist != null: Ok!
                        setStatus(PlaylistStatus.EXPANDED);
                        if (rPlaylist != null) {
                            Intent finishedIntent = new Intent();
                            finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = rPlaylist;
                            finishedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    rPlaylist.id);
                            sendBroadcast(finishedIntent);
                        }
                        // Runs in the same worker call, so the status goes from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(rPlaylist, fileName);
                        }
                    }

                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static currentPlaylist. A null playlist or a null or empty name ends
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is
     * fresh enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left unchanged after a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist rPlaylist = null;
        // Stored in the field so a cancel can change its cancelMode while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before loading, so time spent reading the file does not add to
                // the playlist's age.
                long currentMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled()) {
                    // If playlistLoader is canceled, all bets are off.
                    // Leave all results alone, don't mark as Not Found,
                    // don't mark as Loaded or Failed, don't broadcast completion.
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageMillis = currentMillis - playlistLoader.timestamp;
                    // With a maximum of 86400000 and timestamp 90000000 ms before now, ageMillis is
                    // 90000000 and the playlist is STALE. A negative age, from a timestamp later
                    // than now, is stale too. A maximum of 0 or less turns the check off.
                    if (maxAgeMillis > 0 && (ageMillis < 0
                            || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Fresh enough, or no maximum age was given.
                        rPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rPlaylist;
    }

    /**
     * On success it broadcasts SAVED and returns. An invalid argument, or an IOException from
     * save, ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist thePlaylist, final String fileName) {
        if (thePlaylist == null || fileName == null
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the field while status is SAVING, so onDestroy does not cancel this
                // save.
                playlistLoader = new Playlist.PlaylistLoader(thePlaylist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        finishedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(finishedIntent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when save threw an IOException.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the new value is stored before any
     * broadcast that follows is sent.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        // Every setStatus call replaces the one stored value, so readers only see the latest step.
        SharedPreferences p = getSharedPreferences(PLAYLISTMGR_ID,
                MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREF_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string comes from name() in
     * setStatus, which is what valueOf expects.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus rResult = PlaylistStatus.UNKNOWN;
        SharedPreferences p = c.getSharedPreferences(PLAYLISTMGR_ID,
                MODE_PRIVATE);
        if (p != null) {
            if (p.contains(PREF_STATUS)) {
                rResult = PlaylistStatus.valueOf(p.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rResult;
    }

    /**
     * These helpers read the stored preference, not the field, so callers outside the service see
     * the last committed status.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status extra is taken from the field, so callers set the status before calling this. The
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_ERROR);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            finishedIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(finishedIntent);
    }
}

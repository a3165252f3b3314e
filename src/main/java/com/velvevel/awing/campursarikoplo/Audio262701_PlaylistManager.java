/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast with category DEFAULT. onHandleIntent dispatches on the
 * action: loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, while EXPAND builds a new
 * playlist from four string-array resources with Playlist.PlaylistBuilder. Requests share the
 * playlist through the static currentPlaylist, so EXPAND and SAVE act on whatever the last
 * successful load or expand stored. Each state change goes through setStatus, which also writes it
 * to SharedPreferences so other components can poll it through the static getStatus helpers.
 * CANCEL is caught in onStartCommand, on the main thread, so it can reach work that is already
 * running.
 */
package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio262701_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file name used by both setStatus, which writes it, and getStatus, which
	 * reads it; the two must agree.
	 */
	static final String PREFS_NAME = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager";

	 // Intent Action names
	 static final String ACTION_LOAD = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager.action.LOAD";
	 static final String ACTION_EXPAND = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager.action.EXPAND";
	 static final String ACTION_SAVE = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager.action.SAVE";
	 static final String ACTION_CANCEL = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager.action.CANCEL";

	 // Intent Broadcast Action names
	 static final String BROADCAST_PLAYLIST_LOADED = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager.broadcast.PLAYLIST_LOADED";
	 static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	 static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	 static final String BROADCAST_PLAYLIST_SAVED = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager.broadcast.PLAYLIST_SAVED";
	 static final String BROADCAST_ERROR = "com.velvevel.awing.campursarikoplo.Audio262701.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Written by CANCEL on the main thread and read on the worker thread, hence volatile; nothing
     * resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save, so onDestroy and CANCEL can only reach the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so the playlist outlives a single service instance and is what later EXPAND and SAVE
     * requests operate on.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Audio262701_PlaylistManager() {
        super("Audio262701_PlaylistManager");
    }


    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A pending or running loader is told to cancel, unless the status is SAVING, so a save in
    	// progress is left to finish; a running or pending expansion is cancelled in any case.
    	if (this.status != PlaylistStatus.SAVING &&
 			this.playlistStorage != null &&
 				(this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
    			this.playlistStorage.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
 		}
    	if (this.playlistExpander != null &&
    			(this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
    		this.playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so handling CANCEL
    	// here can interrupt the request onHandleIntent is busy with instead of waiting behind it.
    	if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
		    	if (this.playlistStorage != null) {
		    		this.playlistStorage.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		    	}
		    	if (this.playlistExpander != null) {
		    		this.playlistExpander.cancel();
		    	}
		    	this.stopSelf();
			}
    	}
    	// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is recorded before the filename is checked, so it is set even when the
            	// request is then rejected.
            	this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of zero or less turns the staleness check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = this.loadPlaylist(filename, maxAge);
                	// Cancellation is assumed if the CANCEL flag is set, the loader still reports
                	// running, or an expander from an earlier request in this instance was
                	// cancelled; any playlist just loaded is then dropped.
                	if (this.cancelled ||
                			this.playlistStorage != null && this.playlistStorage.isRunning() ||
                			this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	this.broadcastError(filename, null);
                	} else if (playlist != null) {
	                    if (playlist != null) {
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// Stored before the broadcast is sent, so receivers calling
	                    	// getCurrentPlaylist see the new playlist; the status stays FRESH as
	                    	// set by loadPlaylist.
	                    	setCurrentPlaylist(playlist);
	                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        this.sendBroadcast(broadcastIntent);
	                    }
	                } else {
	                	// loadPlaylist returned null without a cancellation, and EXTRA_STATUS
	                	// tells receivers why, for example STALE or NOT_FOUND.
	                	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
	                }
            	} else {
                	// A null or empty filename fails at once without touching the loader.
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
            	}
            } else

            if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a prior load or expand to have set currentPlaylist; otherwise it
                // ends in ERROR_EXPANDING with neither filename nor id in the error broadcast.
                final Playlist playlist = currentPlaylist;
        		if (playlist != null) {
	        		final String playlistID = playlist.id;
	        		Playlist expandedPlaylist = null;
	        		// Each missing id defaults to 0, and getStringArray throws
	        		// Resources.NotFoundException for an id that names no resource, so callers
	        		// must supply all four.
	        		final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, because "".equals(null) is false;
	                // savePlaylist then rejects it and reports ERROR_SAVING after the EXPANDED
	                // broadcast.
	                final boolean overwriteFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	// The flag is checked only once, before building; a CANCEL that arrives during
                	// the build is picked up through the expander's isCancelled below.
                	if (this.cancelled) {
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, playlist.id);
                    	return;
                	} else if (playlist != null) {
                		Resources res = this.getResources();
                		if (res != null) {
                        	// The new builder keeps the loaded playlist's id and title, and the
                        	// copied source, directory and extra settings make the expanded
                        	// playlist use the same locations.
                        	this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        	if (this.playlistExpander != null) {
                        		String[] fileNames = res.getStringArray(filesResID);
                        		String[] titles = res.getStringArray(titlesResID);
                        		String[] descriptions = res.getStringArray(descriptionsResID);
                        		String[] trackTypes = res.getStringArray(trackTypesResID);
                        		Playlist.PlaylistBuilder expander = this.playlistExpander;
                        		expander.dataSource = playlist.dataSource;
                        		expander.storageDir = playlist.storageDir;
                        		expander.cacheDir = playlist.cacheDir;
                        		expander.extra = playlist.extra;
                        		expandedPlaylist = expander
                        			.addTracks(fileNames, titles, descriptions, trackTypes)
                        			.build();
                        	}
                		}
                	}
                	// Checked first, so a cancelled build is reported as cancelled even if build
                	// returned a playlist.
                	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, playlistID);
                	} else if (expandedPlaylist != null) {
                		this.setStatus(PlaylistStatus.EXPANDED);
	                    if (expandedPlaylist != null) {
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Replaces currentPlaylist before broadcasting and before saving, so
                    		// the optional save writes the expanded playlist.
                    		setCurrentPlaylist(expandedPlaylist);
	                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        this.sendBroadcast(broadcastIntent);
	                    }
	                    if (overwriteFile) {
	                        // The save runs after the EXPANDED broadcast, so status then moves to
	                        // SAVED or ERROR_SAVING and a second broadcast follows.
	                        this.savePlaylist(expandedPlaylist, filename);
	                    }
	                } else {
	                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	this.broadcastError(null, playlistID);
	                }
                } else {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, null);
                }
            } else

			if (ACTION_SAVE.equals(action)) {
            	this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING and an error broadcast.
				final Playlist playlist = Audio262701_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
			} else

			if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
        }
    }

    /**
     * Returns a playlist only when the load finished, was neither cancelled nor failed, and the
     * file is young enough. Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before the
     * call gives a fileage above maxAge, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	// Kept in the field while load runs, so onDestroy or CANCEL can set its cancelMode from
    	// the main thread.
    	this.playlistStorage = new Playlist.PlaylistLoader();
    	if (this.playlistStorage != null) {
	    	try {
	    		// Taken before load, so the time the load itself takes does not count toward the
	    		// file's age.
	    		final long timestamp = System.currentTimeMillis();
		    	this.playlistStorage.load(this, filename);
		    	// A loader that is still running, or was cancelled without failing, leaves the
		    	// status at LOADING and yields null.
		    	if (!this.playlistStorage.isRunning() && !this.playlistStorage.isCancelled()
		    			&& !this.playlistStorage.hasFailed()) {
		    		final long fileage = timestamp - this.playlistStorage.timestamp;
			    	// A negative age, meaning a file stamp later than the request, is treated as
			    	// stale as well.
			    	if (maxAge > 0 && (fileage < 0 || fileage > maxAge)) {
	                	this.setStatus(PlaylistStatus.STALE);
			    	} else {
				    	playlist = this.playlistStorage.getPlaylist(this);
	                	this.setStatus(PlaylistStatus.FRESH);
			    	}
		    	} else if (this.playlistStorage.hasFailed()) {
	            	this.setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
	    	} catch (FileNotFoundException e) {
            	this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    /**
     * Success sets SAVED, broadcasts PLAYLIST_SAVED and returns; a null playlist, a null or empty
     * filename or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	this.setStatus(PlaylistStatus.SAVING);
            // Stored in the field, and with the status at SAVING, onDestroy leaves this loader
            // alone.
            this.playlistStorage = new Playlist.PlaylistLoader(playlist);
        	if (this.playlistStorage == null) {
        		return;
        	}
        	try {
		    	this.playlistStorage.save(this, filename);
	           	// SAVED is committed before the broadcast, so receivers that call getStatus read
	           	// the finished state.
	           	this.setStatus(PlaylistStatus.SAVED);
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(filename, null);
    }

    /**
     * Updates the field, then commits under the key STATUS; commit is synchronous, so the value is
     * stored before any broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }

	// This method returns the status value. If the PlaylistManager has not yet saved its status
	// to the SharedPreferences file or if a SharedPreferences cannot be accessed for some reason,
	// the method will return PlaylistStatus.UNKNOWN.
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
	    	// Enum.valueOf throws IllegalArgumentException if the stored string is not a
	    	// PlaylistStatus name.
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	// The status is read once, so both comparisons test the same value.
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXTRA_STATUS always carries the current status, which tells receivers which step failed or
     * was cancelled; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        this.sendBroadcast(broadcastIntent);
    }

}

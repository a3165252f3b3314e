/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a broadcast with CATEGORY_DEFAULT. The loaded playlist sits in a
 * static field, so it outlives each service instance; expand and save both work on that playlist,
 * so a load (or setCurrentPlaylist) has to happen first. Every status change is also written to
 * SharedPreferences, which lets other components read it through the static getters without
 * binding to the service. Cancel requests arrive in onStartCommand on the main thread and set
 * flags that the worker checks while it is busy.
 */
package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audio262705_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_LOAD =
			"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager.action.CANCEL";
	// Extras
	public static final String EXTRA_FILENAME =
			"com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000); loadPlaylist skips the age check entirely
	 * when the requested age is zero or negative.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	public static final String EXTRA_STATUS = 
			"com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
			"com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.velvevel.awing.campursarikoplo.PlaylistManager.extra.PLAYLIST_ID";
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    		"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
    		"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager.broadcast.ERROR";
    // Constants
    private static final String PLAYLIST_MANAGER_STATE = 
    		"com.velvevel.awing.campursarikoplo.Audio262705.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATE_STATUS = "STATUS";
	
    // The playlist that is currently loaded
	private static Playlist currentPlaylist = null;
	// Current status; a copy is kept in SharedPreferences so that
	// other components can read it through the static getters.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Only for loading and saving
	private volatile Playlist.PlaylistLoader storageTask;
	// Only for expanding
	private volatile Playlist.PlaylistBuilder expander;
	// Set when a cancel request arrives
	private volatile boolean cancelled = false;
	
	// Constructor
    public Audio262705_PlaylistManager() {
		super("Audio262705_PlaylistManager");
	}
    
	// Static controls
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	// Service overrides
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A running save is left alone so the file is written in full, while a load is stopped by
	 * setting its cancelMode rather than through a method call.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel storageTask if we're in the middle of saving.
		if (status != PlaylistStatus.SAVING &&
				storageTask != null && (storageTask.isRunning() || storageTask.isPending())) {
			storageTask.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may still be busy, which is how a
		// cancel reaches a task already in progress. The cancelled flag is never cleared, so it
		// stays set for the rest of this instance's life.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storageTask != null) {
				storageTask.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}

		// The super call still queues the CANCEL intent; onHandleIntent ignores it when it comes
		// up.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// IntentService overrides
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			final String action = intent.getAction();
			String filename, playlist_id;
			Playlist playlist = null;
			Resources resources;
			int fileResID, titleResID, descResID, typeResID;
			boolean doSave;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null filename is left out of the error broadcast because broadcastError only
				// adds non-null extras.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel wins over any result, so a playlist that loaded just before the
					// cancel is thrown away and not stored.
					if (cancelled || 
							(storageTask != null && storageTask.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// The playlist was loaded
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist; the status is already FRESH, set in
							// loadPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
					else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					// Passing the ID for context checking
					playlist_id = playlist.id;
					// A missing extra reads as 0, which is passed unchanged to getStringArray
					// below.
					fileResID = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleResID = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResID = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typeResID = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still gives true; savePlaylist then
					// rejects the null and reports ERROR_SAVING.
					doSave = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Checked before any resource arrays are read, so a cancel that arrived while this
				// request was queued skips the build.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					playlist = null;
					return;
				}
				else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						// The new playlist keeps the loaded playlist's id, title, description,
						// author, category and artwork, and gets its tracks from the four resource
						// arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] filenames = resources.getStringArray(fileResID);
							String[] titles = resources.getStringArray(titleResID);
							String[] descriptions = resources.getStringArray(descResID);
							String[] types = resources.getStringArray(typeResID);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;
							playlist = expander
									.addTracks(filenames, titles, descriptions, types).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				
				// Catches a cancel that arrived while build was running; onStartCommand reaches
				// the same builder through the expander field.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				}
				else if (playlist != null) {
					// Expanding finished!
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						// The playlist was expanded
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(expandedIntent);
					}
					
					// Save only if the playlist is non-null
					if (doSave) {
						// Saving happens within this same request, so the stored status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// If no playlist is loaded, or the filename is missing or empty, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
				;
			}
		}
    }

    /**
     * Returns a playlist only when the stored copy is fresh; otherwise it returns null and leaves
     * the reason in status. The time is read before load, so the time spent loading does not count
     * toward the age. For example, with maxAge 86400000 and a timestamp 25 hours old, now −
     * timestamp = 90000000 > 86400000, giving STALE. A timestamp in the future (negative
     * difference) is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;

    	storageTask = new Playlist.PlaylistLoader();
    	if (storageTask != null) {
	    	try {
	    		long now = System.currentTimeMillis();
	    		
	    		storageTask.load(this, filename);
	    		// Status stays LOADING after a cancel; the caller decides what to report.
	    		if (storageTask.isCancelled()) {
	    			;
	    		}
	    		else if (storageTask.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		else if (maxAgeMillis > 0 &&
	    				(now - storageTask.timestamp < 0 || 
	    				now - storageTask.timestamp > maxAgeMillis)) {
					// Set the status early
	    			setStatus(PlaylistStatus.STALE);
				}
	    		else {
	    			// The playlist is only built from the storage task once the age check has
	    			// passed, so stale data is never handed back.
	    			playlist = storageTask.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    		}
	    	}
            catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch (IOException e) {
            	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	return playlist;
    }
    
    /**
     * Only a successful save returns early; a null playlist, a null or empty filename or an
     * IOException all fall through to ERROR_SAVING and an error broadcast. Assigning storageTask
     * here with status SAVING is what makes onDestroy leave this task running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		storageTask = new Playlist.PlaylistLoader(playlist);
			if (storageTask != null) {
				try {
					storageTask.save(this, filename);
					// The playlist was saved
					setStatus(PlaylistStatus.SAVED);

					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);

					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * The volatile field feeds broadcastError, and the preference copy feeds getStatus. commit
     * writes synchronously, so the new value can be read as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus ) {
    	status = newStatus;
    	SharedPreferences prefs;
    	SharedPreferences.Editor editor;
    	
    	prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PLAYLIST_MANAGER_STATE_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Reads the last stored status.
     * 
     * @param context	the Context from where we want the status
     * @return			an enum constant of type PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Returns UNKNOWN when setStatus has never run for this preference file.
    	PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs;
    	String currentState;
    	
    	prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
    	if (prefs != null && 
    			prefs.contains(PLAYLIST_MANAGER_STATE_STATUS)) {
    		currentState = prefs.getString(PLAYLIST_MANAGER_STATE_STATUS, PlaylistStatus.UNKNOWN.name());
    		retVal = PlaylistStatus.valueOf(currentState);
    	}
    	
    	return retVal;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentState = getStatus(context);
    	
    	return currentState == PlaylistStatus.LOADING || 
				currentState == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentState = getStatus(context);
    	
    	return currentState == PlaylistStatus.SAVING || 
				currentState == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXTRA_STATUS is taken from the current status, so callers set the failure status first, and
     * every call site does this.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
    }
}

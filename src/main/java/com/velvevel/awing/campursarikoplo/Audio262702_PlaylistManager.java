/*
 * Runs playlist work on the IntentService worker thread: load, expand and save requests arrive as
 * intents and are handled one at a time in onHandleIntent, and each result is reported by a
 * broadcast in the DEFAULT category carrying filename, playlist id or status extras. Every step
 * goes through setStatus, which writes both a volatile field and shared preferences, so the static
 * getStatus helpers can read the last state from any ContextWrapper. The playlist produced by a
 * load or expand is kept in a static field that the next expand or save reads, so those actions
 * need an earlier successful load or a setCurrentPlaylist call. A cancel intent is intercepted in
 * onStartCommand, which runs on the main thread, so it can flag and cancel the loader or builder
 * while the worker thread is still busy.
 */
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

public class Audio262702_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast and preference names carry the Audio262702 suffix.
	 */
	private static final String PACKAGE_NAME = "com.velvevel.awing.campursarikoplo.Audio262702";
	static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	
	public static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action";
	public static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	
	// extras use the app package without the "Audio262702" part
	private static final String EXTRA_PREFIX = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with whatever calls
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
		
	public Audio262702_PlaylistManager() {
		super("Audio262702_PlaylistManager");
	}
	
	/**
	 * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE read when no load ran first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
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
		// The loader field is reused for saving, so during SAVING it is left alone and an
		// interrupted write is not cancelled; a running load is only asked to cancel through
		// cancelMode.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelMode = LoadCancelMode.CANCEL;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel flag is set before super queues the intent; the queued ACTION_CANCEL later
		// reaches onHandleIntent, which does nothing with it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = LoadCancelMode.CANCEL;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a file may be at most one day old to count as fresh.
				final long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null filename yields an error broadcast with no filename extra, since
				// broadcastError skips null values.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, ageMillisecs);
					// Any cancellation, by the service flag, the loader or the builder, reports
					// CANCELLED_LOADING even when a playlist was read.
					if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((builder == null) || (!builder.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(BROADCAST_CATEGORY);
								// The playlist becomes current before the broadcast is sent, so
								// receivers can fetch it through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(BROADCAST_CATEGORY);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource ids must be supplied; an absent extra falls back to 0,
					// which is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still counts as not empty here, so doSave can be true;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean notEmpty = !"".equals(filename);
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final boolean doSave = notEmpty && saveAfterExpanding;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before building starts returns without creating a
					// builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel or onDestroy on the main thread can
							// stop the build.
							builder = new PlaylistBuilder(playlist.id, playlist.title);
							if (builder != null) {
								final String[] tracks = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist so the expanded one
								// keeps the same id, title, description, author, category and
								// version.
								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.category = playlist.category;
								builder.version = playlist.version;
								expandedPlaylist = builder.addTracks(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build takes priority over any playlist it returned.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(BROADCAST_CATEGORY);
								// The expanded playlist replaces the current one before its
								// broadcast, and saving runs afterwards, so PLAYLIST_EXPANDED is
								// sent before PLAYLIST_SAVED.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							if (doSave) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}	
		}
	}

	/**
	 * Returns a playlist only when loading succeeded, was not cancelled and the file is fresh;
	 * otherwise it returns null with status set to STALE, ERROR_LOADING or NOT_FOUND, or left at
	 * LOADING if the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long ageMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					playlist = null;
					long fileAgeMillisecs = now - loader.timestamp;
					// A max age of 0 or less turns the check off. With the one-day default of
					// 86,400,000 ms, a file stamped two hours ago has age 7,200,000, which is
					// within range, so it is FRESH. A timestamp in the future gives a negative age
					// and counts as STALE.
					if ((ageMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= ageMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Both a playlist and a non-empty filename are required; otherwise only ERROR_SAVING is
	 * recorded and broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onDestroy see the SAVING status and leave this loader
			// running.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set before the broadcast, so a receiver calling getStatus already
					// sees it.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(BROADCAST_CATEGORY);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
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
	 * commit writes synchronously, so a getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read it
		// directly.
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The key must match the one getStatus reads.
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * UNKNOWN until setStatus has run once. The stored value persists after the service ends, so
	 * it gives the last status set, not proof that work is running. Names round-trip through
	 * valueOf because only setStatus writes them.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets callers avoid starting conflicting work while one of these states is recorded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status extra always comes from the current field; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(BROADCAST_CATEGORY);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}

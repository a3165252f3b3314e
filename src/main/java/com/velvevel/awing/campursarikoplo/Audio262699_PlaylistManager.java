/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * outcome is reported as a broadcast, and progress is kept in a status that is also written to
 * shared preferences, so other components can poll it through the static helpers. Loading reads a
 * file through a PlaylistLoader and accepts it only if its timestamp is within the requested age.
 * Expanding builds a new playlist from the current one plus tracks from string-array resources,
 * and saving writes the current playlist through a PlaylistLoader. A successful load or expand
 * replaces the static current playlist, which later expands and saves work on, while cancel
 * requests are caught in onStartCommand before queuing.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio262699_PlaylistManager extends IntentService {
	// Actions this IntentService can perform
	private static final String ACTION_LOAD = "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.action.CANCEL";

	// Parameters
	public static final String EXTRA_FILENAME = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds; defaults to one day, and zero or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Returned error
	public static final String EXTRA_STATUS = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS";
	/**
	 * Set on expanded broadcasts and on some error broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts
	private static final String NOTIFICATION_PREFIX = "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.";
	/**
	 * Every broadcast action shares this prefix and is sent with the default category, so
	 * receivers filter on the full action name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = NOTIFICATION_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = NOTIFICATION_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = NOTIFICATION_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = NOTIFICATION_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = NOTIFICATION_PREFIX + "ERROR";

	/**
	 * These fields are read and written from both the main thread (onStartCommand, onDestroy) and
	 * the worker thread (onHandleIntent), hence volatile; playlistFile is replaced by each load
	 * and each save.
	 */
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel request; checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set; broadcastError reads it, so setStatus must run before any error broadcast.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static so the playlist outlives this service instance and can be read or replaced by other
	 * classes in the package.
	 */
	private static Playlist currentPlaylist;

	public Audio262699_PlaylistManager() {
		super("Audio262699_PlaylistManager");
		// Starts as UNKNOWN only in memory; the stored preference keeps whatever a previous run
		// wrote until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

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
		// While a save is in progress the loader is left alone so the write can finish; otherwise
		// a pending or running load is told to cancel.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.cancelMode = PlaylistLoader.LoadCancelMode.CANCEL;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while a queued job is still working
		// instead of waiting behind it; the cancel intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.cancelMode = PlaylistLoader.LoadCancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			Intent broadcast = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Loading may have been cancelled in the meantime
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on a successful, uncancelled load, so a failed load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						broadcast = new Intent();
						broadcast
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so later steps all use the same playlist even if the
				// static field changes.
				final Playlist current = currentPlaylist;
				if (current != null) {
					// Kept for the error broadcasts below, which name the playlist even when
					// expansion produced nothing.
					String playlistId = current.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a non-empty filename; a null filename
					// passes this test, and savePlaylist then answers with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this job began stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistBuilder(
									current.id, current.title);
							if (playlistExpander != null) {
								// Each id must name a string-array resource; the 0 default names
								// none.
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The header metadata is copied so the expanded playlist keeps the
								// original's description, author, info and artwork.
								playlistExpander.description = current.description;
								playlistExpander.author = current.author;
								playlistExpander.info = current.info;
								playlistExpander.artwork = current.artwork;
								playlist = playlistExpander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a builder cancelled mid-build reports
					// CANCELLED_EXPANDING even if it returned a playlist; otherwise a null result
					// means ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast and sets its own SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so neither filename nor
					// id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last successful load or expand left; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}

		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A load that was cancelled without failing sets no new status, so it stays
				// LOADING and null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					// Fresh when maxAge is zero or negative, or when 0 <= age <= maxAge. Example:
					// the default maxAge of 86,400,000 ms and a timestamp two hours old give age
					// 7,200,000, so FRESH; a timestamp later than now gives a negative age and
					// STALE.
					if (!(maxAge > 0) || (age >= 0 && age <= maxAge)) {
						p = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
	 * filename or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistFile, so onDestroy finds a save loader while the status is SAVING
			// and leaves it running.
			playlistFile = new PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast
							);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field, then writes the name synchronously with commit, so getStatus called right
	 * after this returns already sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored value rather than the field, so it needs no service instance; it returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers query only the stored status, which keeps its last value after the service
	 * stops.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends the current status field, so callers set the failure status first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
}

/*
 * Drives the audio playlist screen: it builds or requests the playlist, binds the player and cache
 * services, and mirrors their state in the controls and the track list. onStart binds both
 * services and registers four broadcast receivers, and onStop unbinds and unregisters them, so
 * service references and receivers are live only between those two calls. A non-expandable
 * playlist is built directly from resource arrays, while an expandable one is loaded from a JSON
 * file or expanded through Audio262703_PlaylistManager, whose broadcasts return the result through
 * PlaylistManagerReceiver and mergeServicePlaylist. Shuffle and repeat modes are kept in shared
 * preferences and copied into the UI playlist, the service playlist and the indicators. Context
 * menu actions set system sounds after permission checks, manage cached downloads and open a track
 * info dialog whose lookup runs in a background task chosen by the kind of track.
 */
package com.velvevel.awing.campursarikoplo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is handed to PlaylistAdapter as this three times in updatePlaylistView, which is
 * how row clicks come back to onTrackClick and row context menus to onCreateTrackContextMenu.
 * Button clicks from the control bar all go to the single onClick, which switches on the view id.
 */
public class Audio262703 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuBuilder {

    /*--------------------------------------------------
        Constants
    --------------------------------------------------*/
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Together with DIALOG_TRACK_INFO above, these are the ids of the two managed dialogs: the
     * loading dialog starts a lookup in onPrepareDialog, and its result shows DIALOG_TRACK_INFO
     * through onTrackInfoLoaded.
     */
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission, one per sound type, so onRequestPermissionsResult
     * can tell from the code alone which RingtoneManager type to set. The same values are stored
     * in pendingPermissionType while a request is open.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write settings screen; onActivityResult matches it and continues
     * the pending sound request if access was granted.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /*--------------------------------------------------
        Variables
    --------------------------------------------------*/
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * -1 marks the id as not yet read; onCreate fills it once, and both share paths use it to get
     * the app name when there is no track text.
     */
    int appNameId = -1;

    // State
    private String statusText;
    /**
     * True while the track info dialog should be on screen. It is saved across recreation, and
     * when set it makes onCreate load the playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next point where both playlist and service are ready plays track 0 and clears
     * the flag; onCreate resets it to false on every creation.
     */
    private boolean pendingAutoplay;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * refreshPending remembers a spinner request made before the menu existed, so
     * onCreateOptionsMenu can start it later. retainingInstance is set when the activity hands
     * over a non-configuration instance and cleared in onPause.
     */
    private boolean refreshPending, retainingInstance;
    /**
     * True when the track resources must be expanded through the playlist manager; it selects the
     * manager path over the inline build and controls saving the playlist file in onStop.
     */
    private boolean playlistExpandable;
    /**
     * toolbarColor holds the last toolbar swatch applied to the control bar; trackInfoScrollY
     * holds the info dialog's scroll offset between save and restore.
     */
    int toolbarColor, trackInfoScrollY;
    /**
     * pendingPermissionType and pendingItemIndex carry a sound request across permission dialogs
     * and the settings screen, with -1 meaning no request. lastRotation records the display
     * rotation at creation.
     */
    private int primaryColor = 0xdfffffff, accentColor = 0xdfffffff, pendingPermissionType = -1, pendingItemIndex = -1, lastRotation = -1;

    // Data
    private Playlist playlist;
    /**
     * The item whose info the loading dialog is fetching. It is parcelled into the saved state so
     * a recreated activity resumes the lookup, and it is cleared when the lookup finishes, fails
     * or is cancelled.
     */
    AudioItem pendingTrack;

    // Audio
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * bindingPending covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop still unbinds a connection that has not completed yet.
     */
    private boolean serviceBound, bindingPending, showShareAction = true;
    /**
     * Re-read from PodcastPreferences on every onStart; DOWNLOAD makes playTrackAt fetch an
     * uncached, non-live track before playing it.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Cache
    private AudioCacheService cacheService;
    /**
     * Set in the cache connection callback and cleared on disconnect and in onStop; startCacheSync
     * needs it together with serviceBound.
     */
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * Non-null while a sync task exists for this bind cycle; startCacheSync only creates one when
     * this is null, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    // Set ringtone
    private SetRingtoneReceiver setRingtoneReceiver;

    // PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // UI
    private TextView trackTitleView, currentTimeView, totalTimeView;
    /**
     * Views are looked up lazily and cached in these fields. onStop clears trackTitleView and
     * seekBar, so the next updatePlaybackUi or title change finds them again.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Held only when the menu kept the refresh item; while it is null, spinner requests are
     * deferred through refreshPending.
     */
    private MenuItem refreshMenuItem;
    @Override
    protected boolean isToolbarEnabled() { return true; }

    // Track info dialog
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;

    // Track info task
    TrackInfoLoader trackInfoTask;
    // Set while a restored lookup of a bundled track waits for the playlist, which gives its folder
    private boolean infoWaitsForPlaylist;
    /**
     * Compared by isNewTrackInfoUrl to decide whether a live stream lookup goes to the network,
     * and saved under the LastBad7Html key. Declared volatile so a write is visible to any thread
     * that reads it.
     */
    volatile String lastInfoUrl;

    // Context menu flags
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag gates both adding its item in onCreateTrackContextMenu and acting on that item in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by each blink tick: a tick shows the time when this is true and hides it when false,
     * then flips it.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread; used to
     * move dialog changes out of the current call.
     */
    private final Handler handler = new Handler();

    // Blinks the current time
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the current time view has been looked up by
            // setCurrentTimeText.
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /* (non-Javadoc)
     * Detail activity support
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this,"material");
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*--------------------------------------------------
        Properties
    --------------------------------------------------*/
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio262703_activity_title); }


    /*--------------------------------------------------
        Activity Lifecycle Overrides
    --------------------------------------------------*/
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views, saved state and the playlist are set up in this order because restoring the title
        // needs the views, and the playlist choice depends on the restored dialog flags.
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio262703_activity_title);

        // Add music controls
        ViewStub vsControls = (ViewStub) findViewById(R.id.music_controls);
        // The control bar layout replaces the stub; NO_ID keeps the id the inflated layout root
        // already has rather than assigning a new one.
        if (vsControls != null) {
            vsControls.setLayoutResource(R.layout.music_controls);
            vsControls.setInflatedId(ViewStub.NO_ID);
            View viewInflated = vsControls.inflate();

            // If inflation gave no view, the stub is hidden so it takes no space.
            if (viewInflated == null) {
                vsControls.setVisibility(View.GONE);
            }
        }

        // Init views
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Every control is optional in the layout; each one found sends its clicks to onClick.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler: the list is used here and in later adapter
        // lookups without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter the list's own size, so it can skip
        // a full relayout on updates.
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Try to get the app name id
        if (appNameId == -1)
        {
            // -1 marks the app name id as not yet read.
            appNameId = AppNameHelper.getAppNameId(this);
        }

        // Restore saved state
        boolean restoredTrackInfoState = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState under the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending track means the activity was recreated during a lookup; it forces
            // the short playlist max age below just as a visible dialog does.
            if (pendingTrack != null)
            {
                restoredTrackInfoState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored through setTrackTitleText, which also keeps statusText in step
            // with the view.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get playlist
        pendingAutoplay = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio262703_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio262703_track_types, R.array.Audio262703_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Restore from file
                boolean showingDialog = showingTrackInfo || restoredTrackInfoState;
                // With no info dialog showing or being restored, a saved file up to a day old may
                // be reused; with one, 0 is passed as the max age instead.
                long maxAge = !showingDialog ? 86400000L : 0L;      // 86400000 msecs is 24 hrs
                loadPlaylist(maxAge);
            } else {
                // Non-expandable: the playlist is built in place from the four resource arrays
                // with the stored modes and shown at once, without the manager. The same id string
                // is used in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio262703/playlist_744466_617121_262703";
                builder = builder.addTracks(this, R.array.Audio262703_track_files, R.array.Audio262703_track_titles, R.array.Audio262703_track_descriptions, R.array.Audio262703_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                updatePlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, only the expandable flags are computed
            // here; after recreation they came from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio262703_track_types, R.array.Audio262703_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Expansion already running: the spinner is started, or deferred through
            // refreshPending until the menu exists.
            if (Audio262703_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set up to control sound stream volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ads
        AdManager.loadAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is recorded when a display is available.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply default theme colors
        applyThemeColors(-1);
    }

    /**
     * -1 means no swatch color: the primary color then comes from the toolbar theme's text color,
     * and keeps its previous value if the theme attribute is missing. Any other value is used
     * directly, and since -1 is also the int value of opaque white, a white swatch takes the theme
     * path. The accent is derived from the primary through the toolbar theme, or equals it without
     * one. Buttons and times take the primary color; shuffle and repeat take the accent.
     */
    private void applyThemeColors(int statusBarColor) {
        if (statusBarColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeAttr));
            }
        } else {
            primaryColor = statusBarColor;
        }

        // Blend primary color with theme for secondary text
        accentColor = primaryColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.wrapTheme(this, themeAttr), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * -1 in either argument means that swatch is absent: the control bar background changes only
     * for a real toolbar color, and the status bar value goes to applyThemeColors, where -1 falls
     * back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarSwatchColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarSwatchColor);
    }

    /**
     * For example, the type Audio gives audio_event; lower-casing uses the default locale.
     */
    private String getAnalyticsEventName() {
        return getActivityTypeForAnalytics().toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Every bind and register here is undone in onStop, so the two stay paired across each
        // start and stop.
        super.onStart();

        // Get default play mode from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to service
        if (!serviceBound && !bindingPending) {
            // Set before bindService so a second onStart before the connection completes does not
            // bind again.
            bindingPending = true;
            Intent intent = new Intent("com.velvevel.awing.campursarikoplo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, and onStop unbinds it without
        // one, which keeps the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register UI receiver
        if (audioServiceReceiver == null) {
            // AudioServiceReceiver tells these actions apart by name and ignores any broadcast
            // about a playlist other than this one.
            IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Register SetRingtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvevel.awing.campursarikoplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Register PlaylistManager receiver
        if (playlistManagerReceiver == null) {
            // PlaylistManagerReceiver handles the loaded, not loaded, expanded and error actions
            // of this screen's manager.
            IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Register AudioCacheService receiver
        if (cacheReceiver == null) {
            // Cache broadcasts are only acted on when they carry AUTOPLAY true.
            IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Update UI
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the user returns to a stopped activity, an expandable playlist is refreshed from
        // the manager's status: EXPANDED triggers a new expansion, SAVED a reload of a file up to
        // a day old, and any other status keeps the current playlist.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio262703_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and play state are stored each time the activity leaves the
        // foreground, so the next updatePlaylistView scrolls back to the same row.
        savePlaybackPosition();
        // Cleared here so the flag only reflects a retain that follows this pause.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist (if loaded from PlaylistManager)
        if (playlistExpandable && !Audio262703_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is itself saving or expanding, so this save is not started
            // alongside one already under way.
            savePlaylistToFile();
        }

        // Stop cache sync task
        if (cacheSyncTask != null) {
            // Cancelling stops the sync loop at its next isCancelled check, and clearing the field
            // lets startCacheSync create a new task after the next bind.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unregister UI receiver and unbind service
        if (serviceBound || bindingPending) {
            // Unbinds even when only a bind is pending, so a connection that never completed is
            // not left behind.
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtone receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister PlaylistManager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Unbind the cache service and unregister its receiver
        unbindService(cacheConnection);
        // cacheBound is cleared here because no disconnect callback follows an explicit unbind.
        cacheBound = false;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear UI
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshPending, so a restart does not start a spinner by itself.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled so its result does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        // The service reference is dropped last; onServiceDisconnected only clears the bound flag,
        // so this is where it ends.
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping a retained instance; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        // Save the last stream address without a status page
        outState.putString("LastBad7Html", lastInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise no key is written
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*--------------------------------------------------
        Methods
    --------------------------------------------------*/
    /**
     * Asks the PlaylistManager to expand the playlist.
     */
    private void expandPlaylist() {
        // A playlist with the same id, source and modes but no tracks added is handed to the
        // manager as its last playlist before the service starts. The resource ids tell the
        // manager which arrays to expand, and SAVE_AFTER_EXPANDING asks it to write the JSON file.
        // The result returns as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio262703_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio262703/playlist_744466_617121_262703";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio262703_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262703_track_files);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262703_track_titles);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262703_track_descriptions);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262703_track_types);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", "Audio262703_playlist.json");
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Shows the list
     */
    void updatePlaylistView() {
        // The first call creates the adapter; later calls only swap its playlist, so the same
        // adapter instance stays on the list.
        if (trackList != null) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio262703);
                trackList.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }
            // Scrolls back to the row stored by savePlaybackPosition, or the top when nothing was
            // stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(listIndex);
                }
            }

            // Track 0 is played only when the service is stopped, or paused on a different
            // playlist; a service paused on this playlist is left alone. The flag is cleared
            // either way.
            if (pendingAutoplay && playlist != null && audioService != null) {
                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrackAt(0);
                }
                pendingAutoplay = false;
            }
        }
    }

    /**
     * Handles click on a track row
     *
     * @param position The position of the item clicked.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrackAt(int position) {
        // Update current track index
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item is taken from the adapter; with no adapter nothing plays, though the playlist's
        // current index has already been moved.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // In download mode a track with no cache file yet is downloaded first; the cache receiver
        // plays it once it is there.
        if (item != null && playerType == PlayerType.DOWNLOAD && cacheBound && item.isCacheable() && !item.type.isLiveStream()
                && !new File(cacheService.getPath(item.uri)).exists()) {
            cacheService.download(item.uri, false, true);
            return;
        }
        // Without a bound service the current index still changes, but nothing is started.
        if (item != null && audioService != null) {
            // Start playing
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX", position);
            startService(i);

            // Clear UI
            trackTitleView = null;

            // When the service is not yet bound, it is bound with the same intent and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The mode goes to the service, the UI playlist, the indicator and the shared preferences
     * file, in that order. getRepeatMode reads the same file, so the stored value is what every
     * later read sees. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Apply to service
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Apply to playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update indicator
        updateRepeatIndicator(mode);

        // Save to settings
        SharedPreferences settings = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast if needed
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The UI playlist is reshuffled every time SHUFFLE is set. The service playlist is reshuffled
     * only when hasSameOrder with the UI playlist is false, or when there is no UI playlist. When
     * both are the same object, as after onServiceConnected adopts the service's playlist, the
     * first shuffle already covers both.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String message) {
        // Apply to UI playlist
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE)
                playlist.shuffle();
        }

        // Apply to service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Save to settings
        SharedPreferences settings = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast if needed
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The stored name wins. Since a missing key yields the OFF name and valueOf never returns
     * null, the fallback below runs only when getSharedPreferences gives null. A stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Try to get from settings
        SharedPreferences settings = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fallback to playlist or service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default name; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode mode = null;

        // Try to get from settings
        SharedPreferences settings = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.PlayMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }

        // Fallback to playlist or service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else if (audioService != null) {
                mode = audioService.getPlayMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes listIndex, read back by updatePlaylistView, and when a playlist exists its playback
     * state name and current index. Nothing is written without a layout manager.
     */
    private void savePlaybackPosition()
    {
        // Save playback position using layout manager
        if (trackLayoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, as with an empty list or a row
            // taller than the list. It is stored as 0.
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /*--------------------------------------------------
        Nested Classes
    --------------------------------------------------*/
    /**
     * Connection to the player service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
            // other binder makes the cast fail.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Update UI
            updatePlaybackUi();

            // If paused, start blinker
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service makes the time text blink as soon as the screen connects.
                if (blinkTimer != null) blinkTimer.start();
            }

            // If there's a valid playlist that's not the one loaded in the service, load it
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that isSamePlaylist with the UI one replaces it, so
                // both share one object and the list shows the service's current track. A missing
                // or empty service playlist receives the UI one. A different non-empty playlist in
                // the service keeps playing and is not replaced.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the playlists are the same, use the service's playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Update list view
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay waiting for the service runs here and is cleared so it happens only
                // once.
                if (pendingAutoplay) {
                    playTrackAt(0);
                    pendingAutoplay = false;
                }
            }

            // Update shuffle/repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // The cache sync needs both services; each connection callback calls startCacheSync,
            // and whichever connects second starts the task.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder must be a ServiceBinder holding the AudioCacheService; the cache file
            // named for this screen is requested before the first sync.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            cacheService.requestCacheFile("Audio262703_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The sync cannot start again until the next connection sets cacheBound.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Acts only on cache broadcasts with AUTOPLAY true, playing the playlist row whose uri matches
     * FROM_URI. A uri not in the playlist gives a negative index and is ignored, as are all
     * broadcasts while there is no playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Play a track downloaded with autoplay
            if (playlist != null && intent.getBooleanExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false)) {
                int position = playlist.indexOfUri(intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI"));
                if (position >= 0)
                    playTrackAt(position);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure event is for this playlist
            if (!isPlayingThisPlaylist()) return;

            if ("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED".equals(action)) {
                // Get state info
                String stateString = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.STATE");
                // valueOf throws NullPointerException when STATE is missing and
                // IllegalArgumentException when it is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Update controls for the new state
                switch (state) {
                    // Playing refreshes the whole playback UI, which also restarts the
                    // once-a-second progress updater.
                    case Playing:
                        // Update UI
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinker
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused leaves the time text blinking until a later Playing, Stopped or
                        // Preparing state stops the blinker.
                        updatePlayPauseButtons(false);

                        // Start blinker
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Stopped:
                        // Reset time
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it already shows no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Preparing:
                        // Show current track name
                        if (audioService != null) {
                            // The title shows the track being prepared before any NOW_PLAYING_TEXT
                            // broadcast arrives.
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // The pause button appears during preparing, so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(true);

                        // Always have to stop blinker on preparing
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Set seek bar to 0 while preparing
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Update adapter
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // The list is redrawn after every state change so row states follow the player.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI (seek bar)
                if (seekBar != null) {
                    // Ignored while the seek bar has not been found since onStop; SEEK_POSITION
                    // defaults to 0 and the same value drives both bar and time text.
                    int seekPosition = intent.getIntExtra("com.velvevel.awing.campursarikoplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String
                        nowPlayingText = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.NOW_PLAYING_TEXT");
                // For example, empty text becomes the no_track string, while a real title received
                // when the service is stopped becomes an empty title unless the title already
                // shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Blank now playing text
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text when stopped, unless the title already shows no track
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.velvevel.awing.campursarikoplo.broadcast.ERROR".equals(action)) {
                // Get error message and display
                String error = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE");
                // Errors replace the title text; an ERROR broadcast without a message changes
                // nothing.
                if (error != null) setTrackTitleText(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track and state
     * when it plays the same playlist.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to playlist before calling, so the isIdentical test compares the
        // service's playlist with the new one. If the service holds a playlist that is also not
        // isSamePlaylist with the new one, nothing is handed over and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service playlist isIdentical to the new one, the index matching below
                // is skipped and only the playback state is copied before handing over.
                Playlist.prepareCompare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Get the current track from the service playlist, falling back to the service's current item
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's current track sat at index 3 of its old list
                    // and now sits at index 5 of the new one, the searches by item and then by uri
                    // give 5. The service playlist's own index is trusted only when its item is
                    // AudioItem.same as the service's current item.
                    if (serviceIndex == -1 || !AudioItem.same(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // If we have a good index, use it for new playlist
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Sync playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // Set the playlist to the service
            audioService.setPlaylist(newPlaylist);
            // The service always starts its next track from the beginning after a playlist change.
            audioService.startPosition = 0;
        }
    }

    /**
     * Turns the manager's broadcasts into playlist updates: loaded and expanded playlists replace
     * the UI playlist, a not-loaded result starts an expansion, and an expansion error stops the
     * spinner. Other statuses and actions are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();

            if ("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Detect play config changes made while loading
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // samePlaylist, just above, is taken against the UI playlist before it is
                // replaced: true when the service has no playlist or holds this one. The modes
                // come from preferences, so changes saved during the load carry into the new
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();

                // Get the playlist from PlaylistManager
                Playlist newPlaylist = Audio262703_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    // Apply play config to new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    // The new playlist is merged into the service first; the samePlaylist block
                    // below then sets it again with startPosition 0 when the service held the old
                    // one.
                    mergeServicePlaylist(playlist);

                    // Show the new playlist
                    updatePlaylistView();
                    // A track info lookup that waited for the playlist restarts now, since the
                    // playlist folder is known.
                    resumeTrackInfo();

                    // Update the play config indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist to file
                    savePlaylistToFile();

                    // If the service had this playlist, sync it
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update playback UI
                    updatePlaybackUi();

                    // A service paused on this playlist gets the blinking time text back after the
                    // list is rebuilt.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            } else if ("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();

            } else if ("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Detect play config changes made while expanding
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Same handling as PLAYLIST_LOADED without writing the file here, since
                // expandPlaylist asked the manager to save after expanding. The spinner stops
                // whether or not a playlist arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();

                // Get the playlist from PlaylistManager
                Playlist newPlaylist = Audio262703_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    // Apply play config to new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;

                    mergeServicePlaylist(playlist);

                    // Show the new playlist
                    updatePlaylistView();
                    resumeTrackInfo();

                    // Update the play config indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service had this playlist, sync it
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Update UI
                String statusString = intent.getStringExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the spinner; a status that is not a PlaylistStatus
                // name makes valueOf throw.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /*--------------------------------------------------
        Custom Methods
    --------------------------------------------------*/
    /* (non-Javadoc)
     * Options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the main app menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon; when sharing is off it is removed
        // from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save reference to refresh button
        if (needRefreshAction) {
            // The refresh item is kept only for an expandable playlist, and a spinner requested
            // before the menu existed starts here through refreshPending.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select correct play mode
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        // The checked item is set from the stored modes each time the menu opens, so it also
        // follows changes made with the indicator buttons.
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle on item.
                int subItemId = getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Select correct repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // Starts at off so a mode with no case still checks a valid item.
                int subItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = submenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows a message; no track is selected or scrolled to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle cases leave handled false, so the item is also passed to the
                // superclass afterwards.
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.share:
                // Share text order: first the service's current title, unless it equals the
                // no_track text, plus its url when shouldShareUri. Next comes the UI playlist's current
                // item. The app name is used when both give nothing.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }

                // getListeningToText always returns listening_to text, so the app name fallback
                // applies only when the service branch found neither a title nor a shareable url,
                // or when neither branch ran.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so updatePlaylistView can scroll
                // back once the new list arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent; without a bound service the item is still
                    // reported as handled.
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // The basis for ignoring service broadcasts and for choosing between service and local
        // actions on prev, next and seek.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Item ids carry the row index and group ids the action, which is how
        // onContextItemSelected recovers both. Invalid indexes and a missing playlist give an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Options common to all items
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs a phone; notification and alarm items do not.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }

            // The cache actions, groups 11 to 19 in the order of their titles
            if (item != null && item.isCacheable()) {
                // For example, three titles in the array give groups 11, 12 and 13 in array order.
                String[] cacheActions = getResources().getStringArray(R.array.audio_context_menu_cache_actions);
                for (int i = 0; i < cacheActions.length; i++) {
                    menu.add(11 + i, index, Menu.NONE, cacheActions[i]);
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id is the row index set when the menu was built; -1 is left to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Each sound group goes straight to the storage permission step when system
                    // settings are writable, and otherwise asks for write settings access first;
                    // onActivityResult continues from there.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsThenSet(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                        }
                    }

                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsThenSet(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSystemSettings()) {
                            setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsThenSet(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, index);
                        }
                    }
                    break;

                case 4:
                    // Shares the chosen row's text, with the app name as fallback; a missing item
                    // or playlist shows an error toast instead.
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String message = getListeningToText(shareItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                                }

                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null)
                        {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        final AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();

                            // Storing the track and showing the loading dialog is enough:
                            // onPrepareDialog starts the lookup for pendingTrack.
                            pendingTrack = trackInfoItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Group 11 downloads with autoplay. When the cache service is not bound, the
                    // same request goes out as a DOWNLOAD intent with AUTOPLAY true, so the cache
                    // receiver plays the track on arrival.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Group 12 is the same download without autoplay.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the selected row.
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause is sent only when the row is the current track of the playlist the
                    // service plays; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 17:
                    // Same rule as pause, sending the stop action.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        // updated records whether any position was reset, so the list redraws only
                        // then.
                        boolean updated = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Current playlist item: rewind it to position 0
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            // We're not playing the selected track, but need to set position for later
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                updated = true;
                            }
                        }

                        // Update the list if we took any action
                        if (updated) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private void setAsSoundWithPermission(int permissionType, int index) {
        // The request is stored first so the permission result can finish it later from these
        // fields. With the permission already granted, the matching ringtone type is set at once
        // and the pending pair reset to -1.
        pendingPermissionType = permissionType;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if accepted.
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio262703.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            default:
                                // The negative button shares this listener and drops the pending
                                // request.
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        } else {
            switch (permissionType) {
                case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                    setAsRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                    setAsRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
                    setAsRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing without a button calls cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as denied. The pending
        // pair is cleared after every result, including codes passed to the superclass.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsThenSet(int permissionType, int index) {
        // Stores the request, then asks before opening the system screen for this package's write
        // settings access; onActivityResult re-checks canWrite rather than reading the result
        // code.
        pendingPermissionType = permissionType;
        pendingItemIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvevel.awing.campursarikoplo"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSystemSettings() {
        // Below API 23 there is no runtime write settings access to check, so true is returned.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
        // Task and pending track are cleared at once; the dialog work is posted to the handler so
        // it runs on the activity's thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    // A null result, or one that is by reference StreamInfo.empty(), uses the item
                    // title and an empty Shoutcast text, which hides that section.
                    if (info == null || info == StreamInfo.empty()) {
                        // Use track title
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Add Now Playing info to title
                        String nl = System.getProperty("line.separator");
                        // For example, item title Radio and song title Tune give Radio, two line
                        // separators and Tune. The Shoutcast block below shows online for a
                        // nonzero status and then listeners, peak, maximum and bitrate on separate
                        // lines.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Format Shoutcast data
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Get appropriate info from the track
                    trackInfoArtist = "";
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden; only the description comes from the item.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts the dialog at the top.
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shows the progress dialog again, now that the playlist has come, for a lookup that waited
     * for it.
     */
    private void resumeTrackInfo() {
        // Removing the dialog first makes showDialog create and prepare it again, which reruns the
        // lookup now that the playlist is here.
        if (infoWaitsForPlaylist) {
            infoWaitsForPlaylist = false;
            removeDialog(DIALOG_LOADING_TRACK_INFO);
            showDialog(DIALOG_LOADING_TRACK_INFO);
        }
    }

    private boolean isNewTrackInfoUrl(String url) {
        // Returns true if the url is not the same as we loaded most recently
        boolean isNew = url != null && !url.equals(lastInfoUrl);
        return isNew;
    }

    /* (non-Javadoc)
     * Load dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        android.support.v7.app.AlertDialog.Builder dialogBuilder = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated once per created dialog and kept in trackInfoView for onPrepareDialog
                // and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a later state save does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();

                break;

            case DIALOG_LOADING_TRACK_INFO:
                // Indeterminate, since the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A running task is cancelled and the pending track dropped, so a later
                        // recreation does not start it again. removeDialog discards the managed
                        // dialog so it is built fresh next time. A lookup waiting for the playlist
                        // is not made.
                        infoWaitsForPlaylist = false;
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section is shown only when its text is non-empty and hidden together with its
            // heading and line otherwise; missing views are skipped.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // Shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out; it
                        // restores the saved offset only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // Each time the loading dialog is prepared, a lookup starts for pendingTrack: an HTTP
            // task for live streams, an asset task for bundled files, and a file task otherwise.
            final AudioItem item = pendingTrack;
            if (item != null) {

                // A live stream is queried over HTTP only when its url differs from
                // lastInfoUrl. A null url, or a repeat of the last one, shows the item's own
                // title with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(item.uri)) {
                        pendingTrack = item;
                        HttpInfoTask.PlaylistCallback trackInfoLoadListener = new Audio262703LoadListener(this, item);
                        HttpInfoTask httpInfoTask = new HttpInfoTask(trackInfoLoadListener);
                        // trackInfoTask holds the running task so the dialog's cancel listener and
                        // onDestroy can cancel it.
                        trackInfoTask = httpInfoTask;
                        httpInfoTask.execute(new String[]{ item.uri });
                    } else {
                        // A repeat or null url sends no request; onTrackInfoLoaded shows the
                        // item's title at once.
                        onTrackInfoLoaded(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    final TrackInfoCallback listener = new Audio262703TrackInfoCallback(this, item);

                    if (item.isAsset() && playlist == null) {
                        // Restored after a rotation before the manager brought the playlist back:
                        // resumeTrackInfo looks the track up once it comes.
                        infoWaitsForPlaylist = true;
                    } else if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String itemFilename = item.uri;
                            // Asset paths are relative to the playlist's folder. For example,
                            // folder "music" and url "a.mp3" open "music/a.mp3". A null or empty
                            // folder opens the url as is.
                            String folder = playlist.folder;
                            boolean hasFolder = folder != null && !"".equals(folder);
                            String filename = hasFolder ? folder + "/" + itemFilename : itemFilename;
                            // openFd works only for assets stored uncompressed in the package; a
                            // compressed asset throws IOException and takes the catch path.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            // The asset could not be opened as a file descriptor. The task and
                            // pending track are dropped, and the track info dialog shows the
                            // item's own title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;
                            // Posted so the progress dialog is removed after the current prepare
                            // call has returned.
                            if (handler != null) {
                                handler.post(new Audio262703ShowInfoTask(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(listener);
                        // For other tracks the uri is used directly as a file path.
                        trackInfoTask = fileTrackInfoTask;

                        String path = item.uri;
                        fileTrackInfoTask.execute(new String[]{ path });
                    }
                }
            } else {
                // Without a pending track there is nothing to load, for example when the dialog is
                // restored after its load finished. The progress dialog is removed, with the error
                // toast, on a later pass of the message loop.
                if (handler != null) {
                    // Posted rather than run here so the dialog is not removed from inside its own
                    // prepare call.
                    handler.post(new Audio262703ErrorTask(this));
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            // Continues a sound request after the write settings screen: with access now granted
            // and a request pending, the storage permission step runs; otherwise the pending pair
            // is dropped.
            if (canWriteSystemSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        // The superclass sees every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = null;
        boolean phoneAvailable = true;
        // A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
        // telephony service it also counts as one.
        if ((telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)) != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) phoneAvailable = false;
        }
        return phoneAvailable;
    }

    private void setAsRingtoneService(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Checks, in order, mounted external storage, a playlist, a valid item, not a live stream,
        // and for ringtones a phone; each failure shows its own toast. The item, the playlist
        // folder and the type go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem ringtoneItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        // Inform the user we can't do live streams
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSet = true;
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Inform the user we need a cellular device to set ringtones
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            canSet = false;
                        }

                        if (canSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            intent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Inform the user we need external storage to set ringtones
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        String typeName = "";
        // Throws IllegalArgumentException for any type other than alarm, notification and
        // ringtone.
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give details "Song (A, 1999)",
     * followed by a space and the url when shouldShareUri. With no title, the url alone is used, without
     * artist, album or year. With neither, details is empty. The result always goes through
     * listening_to.
     */
    private String getListeningToText(AudioItem item)
    {
        String details = "";

        if (item != null)
        {
            details = item.title;
            // A null or empty title switches to the url, or to empty text when the url is missing
            // too.
            if (details == null || details.length() <= 0)
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    details = item.uri;
                }
                else
                {
                    details = "";
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, no artist, album B and year 2001 add " (B, 2001)" after the title;
                // with none of the three nothing is added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    details += " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }

                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    details += ")";
                }

                if (item.shouldShareUri())
                {
                    // The space is added only when there is text before the url.
                    if (details.length() > 0) details += " ";
                    details += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, details);

    }

    /**
     * Runs CacheSyncTask once both the player and the cache service are connected.
     */
    private void startCacheSync() {
        // The null check keeps one task per bind cycle; onStop cancels it and clears the field.
        if (serviceBound && cacheBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /* (non-Javadoc)
     * Syncs the cache states of the playlist items
     */
    final class CacheSyncTask extends AsyncTask {
        Audio262703 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's playlist and services directly.
            // The result is a Boolean telling onPostExecute whether any cache state changed.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCacheFile = CachePreferences.isKeepCacheFileEnabled();
                boolean downloadQueued = CachePreferences.isAutomaticDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist, each row is compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem audioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameItem(audioItem);

                            if (activity.cacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    // With keepCacheFile off, foundFile is always false, so every
                                    // downloaded flag is cleared.
                                    boolean foundFile = keepCacheFile && activity.cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.cacheService.getPath(itemUrl)).exists();
                                    if (!foundFile) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CACHE_STATE previousState = cacheItem.state;

                                // A queued item is downloaded when automatic download is on; a
                                // PLAYING or STREAMING state left on an item that is not the
                                // service's current one becomes STOPPED.
                                if (downloadQueued && previousState == CacheItem.CACHE_STATE.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if (previousState == CacheItem.CACHE_STATE.PLAYING || previousState == CacheItem.CACHE_STATE.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CACHE_STATE.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the player; a stopped player leaves its state as it was.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CACHE_STATE.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CACHE_STATE.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CACHE_STATE.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            if (activity.cacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    boolean foundFile = keepCacheFile && activity.cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.cacheService.getPath(itemUrl)).exists();
                                    if (!foundFile) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when some state changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the UI playlist to the service and sends its current index, or 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist, prev and next only move the UI
                // playlist's current index and redraw the list; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast for
                // the new mode.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each press moves to the next repeat mode, wrapping from ALL_TRACKS back to OFF,
                // with a toast naming the new mode.
                switch (repeatMode) {
                    case OFF: // no repeat -> single repeat
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK: // single repeat -> loop
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS: // loop -> no repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void startRefreshSpinner() {

        // Start animating the refresh icon
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    void stopRefreshSpinner() {
        // Stop animating the refresh icon
        if (refreshMenuItem != null) {
            // A null action view puts the plain refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshPending = false;
    }

    void updatePlaybackUi() {
        // Looked up on each call, which also restores the field after onStop cleared it. The bar
        // is enabled only while the service plays this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set max
                    seekBar.setMax(audioService.getDuration());

                    // Update track title in case player state changed
                    if (trackTitleView == null) setTrackTitleText(audioService.getNowPlayingText());

                    // Update progress
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known yet and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set total time
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater is posted only while playing; it reposts itself every 1000
                        // ms until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Register listener to update service when seek bar moves
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reposts itself after 1000 ms only while playing, so updates stop after
            // pause or stop without a separate cancel.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
        // maxAgeMilliseconds is passed as the manager's MAX_AGE_MILLISECS extra.
        Intent intent = new Intent("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.action.LOAD", null, this, Audio262703_PlaylistManager.class);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", "Audio262703_playlist.json");
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.velvevel.awing.campursarikoplo.Audio262703.PlaylistManager.action.SAVE", null, this, Audio262703_PlaylistManager.class);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", "Audio262703_playlist.json");
        // The playlist itself is handed over through setLastPlaylist; only the file name travels
        // in the intent.
        Audio262703_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when playing is true and the
        // service plays this playlist, play otherwise.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        // Make sure controls are available
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlayMode playMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable in the primary color; SEQUENTIAL and any other
            // mode reset the shuffle icon in the accent color.
            switch (playMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF uses the plain icon in the accent color, ONE_TRACK the repeat-one icon in the
            // primary color, and ALL_TRACKS the plain icon in the primary color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // One Toast object is created on first use and reused for every message; null or empty
        // messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        // The view is looked up once and cached; without it the text is dropped.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState and the
        // stopped-state checks see the latest title.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

}

/*
 * Runs the audio track list screen: it shows a playlist in a RecyclerView and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. onCreate either builds
 * the playlist from the Audio262702 resource arrays or, when those arrays make it expandable, asks
 * Audio262702_PlaylistManager to load or expand it, and PlaylistManagerReceiver adopts the result.
 * onStart binds both services and registers four receivers, onStop undoes each step, and
 * CacheSyncTask runs once both connections are up. Buttons and menus mostly act by sending intents
 * to the services. Track details flow from the context menu through pendingTrack and the progress
 * dialog's prepare step to onTrackInfoReady.
 */
package com.velvevel.awing.campursarikoplo;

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
 * Shows a list of audio tracks and allows the user to play them.
 */
public class Audio262702 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuBuilder {

    private static boolean firstRun = true;

    // Static ParentHelper instance
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Delegates to the static ParentHelper shared by all instances, passing this activity and the
     * "material" key; the if/else returns exactly what isReachable returns.
     */
    @Override
    protected boolean isParentReachable() {
        //noinspection RedundantIfStatement
        if (parentHelper.isReachable(this, "material")) {
            return true;
        }
        return false;
    }

    /**
     * Ids for the managed dialogs. onCreateDialog builds, and onPrepareDialog refills, the info
     * dialog for DIALOG_TRACK_INFO and the indeterminate progress dialog for
     * DIALOG_GETTING_TRACK_INFO; both are opened with showDialog and dropped with removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and both
     * share paths use it for their fallback text.
     */
    int appNameId = -1;

    /**
     * A pending set-as request kept across the permission prompt, the settings screen and their
     * callbacks: the code is the sound kind (1 ringtone, 2 notification, 3 alarm, matching the
     * context menu groups) and the value is the playlist index. -1 in either means nothing is
     * pending, and each path that finishes or abandons a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Each receiver is null while unregistered: onStart creates and registers one only when its
     * field is null, and onStop unregisters it and nulls the field, so a receiver is not
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Built in onCreate and not replaced; code that needs the adapter reads it back from here
     * instead of keeping it in a field.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starts as STREAM and is replaced on every onStart from PodcastPreferences; playTrackAt
     * downloads first only when it equals DOWNLOAD.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each shuffle or repeat message changes
     * the text of the same toast instead of making a new one.
     */
    private Toast toast = null;

    /**
     * Views found lazily with findViewById and cached. onStop nulls trackTitleView and seekBar so
     * they are looked up again, and playTrackAt nulls trackTitleView so that updateSeekBar
     * rewrites the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Set by onCreateOptionsMenu only when refreshNeeded is true. While it is null,
     * startRefreshAnimation can only record the request in progressPending.
     */
    private MenuItem refreshItem;

    /**
     * Null until onCreate builds it or PlaylistManagerReceiver delivers one, so nearly every user
     * checks for null first. The audio connection may replace it with the service's own instance
     * when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the track arrays go through Audio262702_PlaylistManager rather than being built
     * directly; it decides whether onRestart reloads and onStop saves the playlist, and the bundle
     * carries it across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Kept so updatePlayPauseButtons can show exactly one of the two; each is found again if its
     * field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * applyColors overwrites both. textColor paints the transport buttons, title and time labels,
     * and the shuffle and repeat indicators when their mode is on; tintColor paints those two
     * indicators when their mode is off.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Last toolbar colour other than -1 given to onToolbarSwatchReady, used as the controls bar
     * background.
     */
    private int toolbarSwatch;

    /**
     * serviceBinding is set just before bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false and onStop clears both after unbinding, so
     * each start makes at most one audio bind.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;

    /**
     * Set when the cache connection arrives. cacheBound is cleared on disconnect and in onStop,
     * while cacheService is not cleared there, so it can still hold the last reference while
     * cacheBound is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity, the
     * main thread; onTrackInfoReady and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * The running sync, or null. startCacheSync creates one only while this is null, and onStop
     * cancels it and sets it back to null so the next pair of connections can start a new one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Runs CacheSyncTask once both the player and the cache service are connected.
     */
    private void startCacheSync() {
        // Both connection callbacks call this, so whichever service connects second starts the
        // task. Example: the cache connects first (cacheBound true, serviceBound false) and the
        // call does nothing; the audio connection then finds both true and starts it.
        if (serviceBound && cacheBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field from its background
            // thread.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    private CacheLoader cacheLoader;

    /**
     * Feature switches for the context menu: each decides both whether its entry is added and
     * whether its selection is acted on. All start true, and as private fields nothing outside
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * startPending asks updateAdapter or the audio connection to play track 0 once a playlist and
     * the service exist, and each clears it after acting. progressPending records a refresh
     * spinner asked for before the menu item existed and is kept in the bundle.
     */
    private boolean startPending;
    private boolean progressPending;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Last text passed to setTrackTitle, saved and restored with the instance state;
     * AudioServiceReceiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type and title strings given to the base class for analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio262702_activity_title);
    }

    /**
     * Inflates audio_main, the layout whose ids onCreate and applyColors look up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * list and its layout manager exist before updateAdapter can run in the playlist branch. The
     * bundle is read before the playlist decision because showingTrackInfo and a restored
     * pendingTrack choose the age passed to the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio262702_activity_title );

        // The controls bar lives in a ViewStub; if the layout has no such stub, findViewById
        // returns null and the bar is absent.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout
            // instead of taking a new one. onToolbarSwatchReady later finds that root by
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated root; a null result hides the stub instead of leaving
            // it in place.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control routes to onClick, which tells them apart by view id; a control missing
        // from the inflated layout is skipped.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not make the
        // RecyclerView measure itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; -1 marks the unset state.
        if (appNameId == -1) {
            appNameId = AppNameHelper.getAppNameId(this);
        }

        // Becomes true when the bundle carries a track whose info was being fetched; together with
        // showingTrackInfo it makes the load below pass a maximum age of 0 instead of one day.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // Restoring the last address that served no status page keeps hasNewTrack comparing
            // against it after recreation.
            lastInfoUrl = savedInstanceState.getString(INFO_LAST_BAD_7_HTML_KEY);

            pendingTrack = savedInstanceState.getParcelable(INFO_GETTING_TRACK_KEY);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            // The info dialog's text comes back so onPrepareDialog can refill the restored dialog
            // without a new lookup.
            trackTitle = savedInstanceState.getString(PODCAST_INFO_TITLE_KEY);

            trackAlbum = savedInstanceState.getString(PODCAST_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(PODCAST_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(PODCAST_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(PODCAST_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(PODCAST_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(PODCAST_INFO_SCROLL_Y_KEY, 0);

            // Shown at once so the title line keeps its text before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These are in place before onCreateOptionsMenu runs, which uses them to keep the
            // refresh item and restart its spinner.
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // Cleared on every create; it is not part of the saved state.
        startPending = false;

        // When the manager service is idle, this instance starts the playlist itself; otherwise a
        // load or expand begun earlier is still running, and its broadcast reaches
        // PlaylistManagerReceiver once onStart registers it.
        if (!Audio262702_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether the tracks need expanding is decided from the types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio262702_track_types, R.array.Audio262702_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000). With the info dialog showing or a
                // lookup pending, 0 is passed as MAX_AGE_MILLISECS instead.
                long maxAge = showingTrackInfo || trackInfoPending ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built in place from the four parallel
                // arrays; its id is the same string expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio262702/playlist_744466_617121_262702";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio262702_track_files, R.array.Audio262702_track_titles, R.array.Audio262702_track_descriptions, R.array.Audio262702_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Modes come from the preferences file, so an earlier choice applies to the new
                // playlist.
                playlistBuilder.playMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();

                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                // Attaches or refreshes the adapter and scrolls to the saved row.
                updateAdapter();
            }
        } else {
            // On a fresh create these two are computed here; after recreation the bundle has
            // already set them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio262702_track_types, R.array.Audio262702_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the manager is still expanding the spinner is wanted again; before the menu
            // exists this only sets progressPending.
            if (Audio262702_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //----------------------------------------------------------------------
        //  Ads
        //----------------------------------------------------------------------

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into the contentAdLayout container.
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation =  display.getRotation();
        }

        // -1 makes applyColors take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * A toolbarTextColor of -1 selects the theme: the text colour is read from the toolbar_theme
     * attribute and stays as it was when that attribute resolves to 0. Any other value is used
     * directly, so a real colour of -1 (opaque white, 0xFFFFFFFF) also takes the theme path.
     * tintColor then starts as textColor and becomes the theme's accent whenever a toolbar theme
     * exists, with textColor passed as its fallback.
     */
    private void applyColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, com.velvevel.awing.campursarikoplo.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            textColor = toolbarTextColor;
        }
        tintColor = textColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, com.velvevel.awing.campursarikoplo.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.wrapTheme(this, toolbarTheme), textColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour; transport buttons get textColor
        // here while the shuffle and repeat indicators below get tintColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(textColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(textColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no swatch: the controls bar keeps its background, and the text colour still
        // goes to applyColors, where -1 again means theme colours.
        if (toolbarColor != -1) {
            toolbarSwatch = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(toolbarTextColor);
    }

    private static String getEventName() {
        // Returns "audio_event": "Audio" lowered to "audio" plus the "_event" suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Pairs with onStop step for step: the audio bind happens only when neither flag is set, the
     * cache bind happens on every start because onStop always unbinds it, and each receiver is
     * registered only when its field is null. The seek bar update runs last, though the
     * connections themselves arrive later.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so playTrackAt uses the current preference.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action targets AudioService with player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.velvevel.awing.campursarikoplo.audio.action.START", null, Audio262702.this, AudioService.class);
            intent.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The five player broadcasts that AudioServiceReceiver branches on.
            IntentFilter intentFilter = new IntentFilter("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results reported by SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, all sent to
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            // Cache status broadcasts; the receiver acts only on those carrying the AUTOPLAY
            // extra.
            IntentFilter intentFilter = new IntentFilter("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // On a restart audioService still holds the reference from before onStop, since only
        // onDestroy clears it, so the bar can be filled before the new connection arrives; on the
        // first start it is null and the bar is disabled.
        updateSeekBar();
    }

    /**
     * Runs when coming back from stopped. For an expandable playlist it refreshes the ad and
     * follows the manager's status: EXPANDED starts a new expansion, SAVED a load with the one-day
     * age, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio262702_PlaylistManager.getStatus(this);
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

    /**
     * Saves the first fully visible row plus the playlist's state and current index before the
     * screen can be stopped or destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reverses onStart: the playlist is saved, the sync task cancelled, both services unbound and
     * all four receivers unregistered, then cached views are dropped so the next start finds fresh
     * ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so this save does not start on
        // top of that run.
        if (playlistExpandable && !Audio262702_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, and its loop stops at
        // the next isCancelled check; nulling the field lets startCacheSync run again after the
        // next start.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound once it was asked for, connected or not. Both flags are cleared so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Unbound without a flag check because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any deferred request together.
        stopRefreshAnimation();
    }

    /**
     * Stops any info lookup and drops the pending track and the service reference; the audio
     * connection itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;
    }

    /**
     * Marks a configuration-change retain; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------------------------------------------------------------
    //  Save and Restore
    //----------------------------------------------------------------------

    static final String INFO_GETTING_TRACK_KEY = "GettingTrackInfo";
    /**
     * Bundle keys: each pairs a field written in onSaveInstanceState with its read in onCreate, so
     * a key must be used the same way in both places.
     */
    static final String INFO_LAST_BAD_7_HTML_KEY = "LastBad7Html";

    static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    static final String PODCAST_INFO_TITLE_KEY = "TrackInfoTitle";
    static final String PODCAST_INFO_ALBUM_KEY = "TrackInfoAlbum";
    static final String PODCAST_INFO_ARTIST_KEY = "TrackInfoArtist";
    static final String PODCAST_INFO_YEAR_KEY = "TrackInfoYear";
    static final String PODCAST_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    static final String PODCAST_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    static final String PODCAST_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    static final String STATUS_TEXT_KEY = "StatusText";
    static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";

    static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * State of the info dialog: whether it is showing, its scroll offset and its text rows.
     * onTrackInfoReady fills them, onPrepareDialog displays them, and the bundle carries them
     * across recreation so the restored dialog shows the same content.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The track whose details are being fetched: set when the user picks the info entry, cleared
     * by onTrackInfoReady, by cancelling the progress dialog and in onDestroy. Saved as a
     * Parcelable so an interrupted lookup can start again after recreation.
     */
    AudioItem pendingTrack;
    // Set while a restored lookup of a bundled track waits for the playlist, which gives its folder
    private boolean infoWaitsForPlaylist;

    /**
     * The running lookup, or null; kept so a dialog cancel or onDestroy can stop it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Written by the loader callbacks and read in hasNewTrack, hence volatile.
     */
    volatile String lastInfoUrl;

    /**
     * Reads the info dialog's scroll position from the live view before saving, so onPrepareDialog
     * can restore it; everything else is copied from fields as they stand.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup in progress is stored; onCreate treats the key's presence as a pending
        // lookup.
        if (pendingTrack != null) {
            outState.putParcelable(INFO_GETTING_TRACK_KEY, pendingTrack);
        }
        outState.putString(INFO_LAST_BAD_7_HTML_KEY, lastInfoUrl);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The offset is read and written only while the dialog is showing; otherwise the field
        // keeps its last value but is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PODCAST_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(PODCAST_INFO_TITLE_KEY, trackTitle);
        outState.putString(PODCAST_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(PODCAST_INFO_ARTIST_KEY, trackArtist);
        outState.putString(PODCAST_INFO_YEAR_KEY, trackYear);
        outState.putString(PODCAST_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(PODCAST_INFO_DESCRIPTION_KEY, trackDescription);

        outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //----------------------------------------------------------------------
    //  Refresh and Load
    //----------------------------------------------------------------------

    boolean refreshNeeded;

    /**
     * Hands the manager an empty playlist with this screen's id, modes and owner as its current
     * playlist, then starts the EXPAND action with the four array resource ids, the save file name
     * and SAVE_AFTER_EXPANDING true. The outcome comes back as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio262702_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio262702/playlist_744466_617121_262702";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // No tracks are added; only the id, modes and owner are set before it is handed over.
        Playlist emptyPlaylist = playlistBuilder.build();
        Audio262702_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        refreshIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262702_track_files);
        refreshIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262702_track_titles);
        refreshIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262702_track_descriptions);
        refreshIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262702_track_types);
        refreshIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", "Audio262702_playlist.json");
        refreshIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        startRefreshAnimation();
    }

    //----------------------------------------------------------------------
    //  Adapter
    //----------------------------------------------------------------------

    void updateAdapter() {
        // The first call creates the PlaylistAdapter with this activity as click listener and
        // context menu builder; later calls swap the playlist into the existing adapter. Either
        // way the list then scrolls to the row saved by saveListPosition, or row 0 when none was
        // saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio262702));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A queued start plays track 0 only when the service is stopped, or paused on a
            // different playlist; a pause on this same playlist is left alone. The flag is cleared
            // whether or not it played.
            if (startPending && playlist != null && audioService != null) {
                boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentList)) {
                    playTrackAt(0);
                }
                startPending = false;
            }
        }
    }

    //----------------------------------------------------------------------
    //  Play Track At
    //----------------------------------------------------------------------

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local current index first, then takes the item from the adapter; a null item stops
     * here. In download mode a cacheable, non-live track whose cache file does not exist is only
     * queued for download with autoplay. Otherwise the playlist goes to the service and a play
     * intent with the index starts it; nothing plays while audioService is null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            track = (AudioItem) playlistAdapter.getItem(position);
        }
        if (track == null) {
            return;
        }
        // In download mode a track with no cache file yet is downloaded first; the cache receiver
        // plays it once it is there.
        if (playerType == PlayerType.DOWNLOAD && cacheBound && track.isCacheable() && !track.type.isLiveStream()
                && !new File(cacheService.getPath(track.uri)).exists()) {
            cacheService.download(track.uri, false, true);
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // The service fields are set directly, then the play intent carries the position in
            // its TRACK_INDEX extra.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitleView = null;
            // If the connection has dropped, binding again with the play intent brings it back;
            // while bound, the seek bar is refreshed now and the title rewritten because
            // trackTitleView was just cleared.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    //----------------------------------------------------------------------
    //  Repeat and Shuffle
    //----------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Applies the mode to the service, the local playlist and the indicator, then stores its
        // name under REPEAT_MODE, where getRepeatMode reads it; commit writes before returning. A
        // non-empty message is shown as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is shuffled again each time SHUFFLE is chosen. The service's playlist
     * gets the same mode but is shuffled only when there is no local playlist or its order differs
     * from the local one, so a service already in the local order keeps that order.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // Stored under PLAYLIST_MODE in the same preferences file that getShuffleMode reads.
        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name is parsed with valueOf, OFF when nothing is stored; a stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist,
     * service and OFF fallbacks run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }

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
     * Stores the first fully visible row as listIndex, 0 when no row is fully visible
     * (NO_POSITION), plus the playlist's playback state name and current index when a playlist
     * exists. updateAdapter reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //----------------------------------------------------------------------
    //  Menu
    //----------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is forced into the toolbar with its icon when sharing is on and removed
        // otherwise. The refresh item exists only when refreshNeeded is true; keeping a reference
        // to it lets a spinner asked for earlier (progressPending) start now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.PlayMode currentMode = getShuffleMode();
                // Shuffle is a two-way radio choice: SEQUENTIAL checks the off item and any other
                // mode the on item.
                int itemId = currentMode == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = modeMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu shuffleMenu = repeatMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Each repeat mode checks its own submenu item, e.g. ALL_TRACKS checks
                // repeat_mode_all; anything else checks off.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (currentRepeat) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: itemId = R.id.repeat_mode_off; break;
                }
                MenuItem menuItem = shuffleMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            // The repeat entries act only with a playlist; without one they stay unhandled and go
            // to the base class.
            case R.id.repeat_mode_off:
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

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the playlist, so
                // updateAdapter can return to it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Builds the share text in order of preference: the service's now-playing text
                // wrapped in listening_to (skipped when empty or equal to no_track) plus the
                // item's uri when it should be shared; else the local current item through
                // getListeningToText; else listening_to with the app name. Example: now playing
                // "Song" with a shared uri gives the listening_to text for "Song", a space, then
                // the uri.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                // Sends the service's stop action; with no service the item still counts as
                // handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and plays a playlist that isSamePlaylist matches
     * with this screen's.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    //----------------------------------------------------------------------
    //  Context Menu
    //----------------------------------------------------------------------

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Every item's id is the track index and its group names the action: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share, and 11 onward the cache actions; onContextItemSelected
        // reads both back. A missing playlist or invalid index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem track = playlist.getItem(trackIndex);

        if (track != null) {
            // The info entry appears only for an existing track; without one the header takes the
            // generic title.
            menu.setHeaderTitle(track.title);

            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching setAsSound, which refuses ringtones on
        // devices without a phone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The cache actions, groups 11 to 19 in the order of their titles
        if (track != null && track.isCacheable()) {
            String[] cacheActions = getResources().getStringArray(R.array.audio_context_menu_cache_actions);
            for (int i = 0; i < cacheActions.length; i++) {
                // Entry i of the array gets group 11 + i, so onContextItemSelected depends on the
                // array's order: the first entry is group 11 (download with autoplay), the third
                // is group 13 (cancel download).
                menu.add(11 + i, trackIndex, Menu.NONE, cacheActions[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index set in onCreateTrackContextMenu. An id of -1 carries no track
        // and goes to the default handling.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 first check permission to change system settings; without it the user is
        // sent to the settings screen and the request resumes in onActivityResult.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetAs(1, playlistIndex);
                    } else {
                        requestWriteSettingsThenSetAs(1, playlistIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetAs(2, playlistIndex);
                    } else {
                        requestWriteSettingsThenSetAs(2, playlistIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetAs(3, playlistIndex);
                    } else {
                        requestWriteSettingsThenSetAs(3, playlistIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // Shares the chosen track's text, falling back to the app name; a missing
                    // playlist or item gives an error toast and no share.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(playlistIndex);
                        if (track != null) {

                            String text = getListeningToText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Records the track and shows the progress dialog; onPrepareDialog then starts the
                // lookup suited to the track type.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(playlistIndex);
                    if (track != null) {
                        track.type.isLiveStream();

                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // Downloads and autoplays through the bound cache service when present, otherwise
                // by starting AudioCacheService with a DOWNLOAD intent carrying the uri and
                // AUTOPLAY true. Live streams and tracks that are not cacheable are skipped.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(playlistIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Same as group 11 but with AUTOPLAY false, so the cache receiver does not start
                // playback.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(playlistIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the cache service; without it nothing happens.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(playlistIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both play the chosen track.
                playTrackAt(playlistIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(playlistIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pauses only when the chosen row is the service's current track on this playlist;
                // other rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(playlistIndex);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent playIntent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

            case 17:
                // Stops under the same condition as the pause entry.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(playlistIndex);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Resets saved progress to 0: for the playing track the service also seeks to 0;
                // for any other track only the cache entry is reset, and only when the cache
                // service exists. The list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(playlistIndex);

                    boolean doUpdate = false;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        }
                        doUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        doUpdate = true;
                    }

                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file through the cache service, or through a DELETE intent
                // when it is not connected.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(playlistIndex);
                    if (track != null) {

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group reports the item as handled, whether or not its action ran.
        return true;
    }

    /**
     * Stores the request, then: with storage permission granted it sets the sound at once and
     * clears the request; when Android wants a rationale it shows the prompt first; otherwise it
     * asks directly, using the sound kind (1 to 3) as request code so onRequestPermissionsResult
     * knows which sound to set.
     */
    private void requestPermissionThenSetAs(int ringtoneType, int playlistIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestValue = playlistIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode holds the sound kind here, so it is
                                        // the same request code the direct request uses.
                                        ActivityCompat.requestPermissions(Audio262702.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm. An empty grantResults
     * array, which Android passes when the request is interrupted, sets nothing. The pending
     * request is cleared on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Explains the request, then opens the system write-settings screen for this package with
     * request code 50; onActivityResult picks the request up from the pending fields when the user
     * returns.
     */
    private void requestWriteSettingsThenSetAs(int ringtoneType, int playlistIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestValue = playlistIndex;

        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvevel.awing.campursarikoplo"));
                                Audio262702.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime grant for writing system settings, so the
     * answer is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? android.provider.Settings.System.canWrite(this) : true;
    }

    //----------------------------------------------------------------------
    //  Dialogs
    //----------------------------------------------------------------------

    private View trackInfoView;

    /**
     * Called from the lookup callbacks. It clears the task and pending track at once, then posts
     * the dialog work to the main-thread handler, since dialogs must be touched on that thread.
     * The posted code drops the progress dialog, fills the info fields and shows the info dialog.
     */
    void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio262702.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamInfo.empty() is compared by reference, so only that instance, or null,
                    // selects the plain branch.
                    if (info != null && info != StreamInfo.empty()) {

                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a current song the title gets two line separators before it,
                            // e.g. "Radio" and "Song" give "Radio", a blank line, then "Song".
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Server status text: online when status is non-zero, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackShoutcast =
                                ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Album, artist and year are blank after every lookup here, so onPrepareDialog
                    // hides those rows.
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new result starts the dialog at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Shows the progress dialog again, now that the playlist has come, for a lookup that waited
     * for it.
     */
    private void resumeTrackInfo() {
        if (infoWaitsForPlaylist) {
            infoWaitsForPlaylist = false;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            showDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Returns true only for a non-null argument that differs from lastInfoUrl. Null always gives
     * false.
     */
    private boolean hasNewTrack(String url) {
        // Example: with lastInfoUrl null any non-null url counts as new; once an address is
        // stored, only a different one does.
        if (url != null && !url.equals(lastInfoUrl)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each managed dialog is built once, and later showDialog calls reuse it with only
     * onPrepareDialog running again. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its rows and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // stops refilling it and saved state no longer records it as open.
                                Audio262702.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio262702.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                // The lookup has no measurable progress, so the dialog spins.
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops the task and drops the pending
                        // track. The dialog is removed, not just dismissed, so the next request
                        // builds a fresh one. A lookup waiting for the playlist is not made.
                        Audio262702.this.infoWaitsForPlaylist = false;
                        if (Audio262702.this.trackInfoTask != null) {
                            Audio262702.this.trackInfoTask.cancel(true);
                            Audio262702.this.trackInfoTask = null;
                            Audio262702.this.pendingTrack = null;

                            Audio262702.this.removeDialog(Audio262702.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            } break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog this fills the rows from the track fields; for the progress dialog it
     * starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing to fill before onTrackInfoReady has set the fields, or without the inflated
            // view.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A missing title shows the track_has_no_title text.
                if (trackTitle == null || trackTitle.length() <= 0) {
                    titleView.setText(getString(R.string.track_has_no_title));
                } else {
                    titleView.setText(trackTitle);
                }
            }

            // Each row has a heading, a divider line and a text, shown together when the value is
            // non-empty and hidden together otherwise; album, year, server status and description
            // follow the same pattern.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a posted runnable so it runs after the dialog
                    // has laid out the new text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Read once so the branches below work on the same track.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Live streams: read the server status page
                    if (hasNewTrack(track.uri)) {
                        pendingTrack = track;

                        // Each lookup forgets the last address that served no status page; one
                        // that again finds none has it remembered by Audio262702LoadListener.onError.
                        lastInfoUrl = null;
                        HttpInfoTask task = new HttpInfoTask(new Audio262702LoadListener(this, track));
                        trackInfoTask = task;

                        task.execute(new String[]{track.uri});
                    } else {
                        // An address equal to the last one that gave no status page is not fetched
                        // again; empty info is shown directly.
                        onTrackInfoReady(track, StreamInfo.empty());
                    }
                } else {
                    // Files and bundled assets are read for their details through
                    // Audio262702TrackInfoCallback.
                    pendingTrack = track;

                    TrackInfoCallback callbacks = new Audio262702TrackInfoCallback(this, track);

                    if (track.isAsset() && playlist == null) {
                        // Restored after a rotation before the manager brought the playlist back:
                        // resumeTrackInfo looks the track up once it comes.
                        infoWaitsForPlaylist = true;
                    } else if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetTask;
                        try {
                            String url = track.uri;
                            String folder = playlist.folder;
                            // Asset path: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio262702ShowInfoTask(this, track));
                            }
                        }
                    } else {
                        // Any other track is read from its uri by FileTrackInfoTask.
                        FileTrackInfoTask urlTask = new FileTrackInfoTask(callbacks);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending track there is nothing to load. The progress dialog is removed,
                // with the error toast, from a posted runnable, which runs after this prepare call
                // has returned.
                handler.post(new Audio262702ErrorTask(this));
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, it continues to the storage check; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestPermissionThenSetAs(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone; each failure shows its own toast. Only then is SetRingtoneService
     * started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int playlistIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else  if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSetAsLabel(int soundType) {
        String result = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with only
     * album "B" it gives "Song (B)"; a shareable uri is appended after a space. An empty title
     * uses the uri alone, and a null item an empty string. The result is always wrapped in the
     * listening_to text.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;

                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;

                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    //----------------------------------------------------------------------
    //  Click Handler
    //----------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Dispatches by view id; a null view is ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {

            // Play hands the whole playlist to the service and starts the current index, or 0
            // without a playlist; without a connected service the click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent pauseIntent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent stopIntent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {

            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move the local selection and redraw the list.
            if (isCurrentPlaylist()) {
                Intent prevIntent =  new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            if (isCurrentPlaylist()) {
                Intent nextIntent =  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            Playlist.PlayMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    //----------------------------------------------------------------------
    //  UI
    //----------------------------------------------------------------------

    private void startRefreshAnimation() {
        // With the menu item present the spinner layout replaces its icon at once; otherwise the
        // request waits in progressPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain icon and drops any deferred request.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Re-finds the bar each time. It is enabled only while the service plays this playlist: the
     * max becomes the track duration, the time labels are filled (-1 shows 0:00), the title is
     * written if its view is not cached, and a progressUpdater tick is queued for 1000 ms while
     * playing. Otherwise the bar is only disabled.
     */
    void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null trackTitleView means the title has not been written since playTrackAt
                    // or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalLength = audioService.getDuration();
                    if (totalLength != -1) {
                        setTotalTime(TimeFormatter.format(totalLength));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays, so the chain ends once playback stops,
     * the service reference is gone, or onStop sets seekBar to null. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to LOAD the saved file, passing the age limit as MAX_AGE_MILLISECS; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand
     * instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent refreshIntent = new Intent("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.action.LOAD", null, this, Audio262702_PlaylistManager.class);

        refreshIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", "Audio262702_playlist.json");
        refreshIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(refreshIntent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.action.SAVE", null, this, Audio262702_PlaylistManager.class);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", "Audio262702_playlist.json");
        Audio262702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so isIdentical compares the
        // service's playlist with newPlaylist itself. A service with no playlist simply receives
        // it, and a different playlist returns without any hand-over. For the same playlist, the
        // service's index is kept if it still points at the service's current item; otherwise that
        // item is searched in newPlaylist by item, then by uri, e.g. a uri found at position 2
        // selects index 2. The service's playback state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.same(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //----------------------------------------------------------------------
    //  UI Updaters
    //----------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this playlist; in every other case
        // the play button shows.
        boolean visible = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in tintColor and SHUFFLE recolours it with textColor; any
     * other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleButton(Playlist.PlayMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with tintColor; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with textColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Like setCurrentTime and setTrackTitle, this looks the view up only when its field is null.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved with the instance state
     * even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each run toggles the current time label between visible and invisible, with Blinker deciding
     * when runs happen. The audio connection, the Paused state and a load onto a paused service
     * start it; Playing, Preparing and Stopped stop it and force the label visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (Audio262702.this.blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio262702.this.blinkOn = !Audio262702.this.blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first run hides the label and flips the flag for the next run to show
     * it again.
     */
    private boolean blinkOn = false;

    //----------------------------------------------------------------------
    //  Service Connections
    //----------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the AudioService from the ServiceBinder's serviceRef, marks it bound and fills the
        // seek bar. The playlists are then reconciled: a service with no tracks gets this screen's
        // playlist, a service on the same playlist has its instance adopted here and pushed to the
        // adapter so both share one object, and a different playlist is left alone. Finally the
        // indicators are redrawn and the cache sync may start.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio262702.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio262702.this.serviceBound = true;

            Audio262702.this.updateSeekBar();
            // A paused service starts the blinking time label.
            if (Audio262702.this.audioService.getState() == AudioService.PlaybackState.Paused) {

                if (Audio262702.this.blinkController != null) {
                    Audio262702.this.blinkController.start();
                }
            }

            if (Audio262702.this.playlist != null && Audio262702.this.audioService != null) {

                Playlist newPlaylist = Audio262702.this.audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {

                    Audio262702.this.audioService.setPlaylist(Audio262702.this.playlist);
                    Audio262702.this.audioService.startPosition = 0;

                    Audio262702.this.audioService.setAutoStart(false);
                } else {
                    if (Audio262702.this.playlist.isSamePlaylist(newPlaylist)) {
                        Audio262702.this.playlist = newPlaylist;

                        Audio262702.this.audioService.startPosition = 0;

                        Audio262702.this.audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio262702.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                if (Audio262702.this.startPending) {
                    Audio262702.this.playTrackAt(0);
                    Audio262702.this.startPending = false;
                }
            }

            Audio262702.this.updateShuffleButton(Audio262702.this.getShuffleMode());
            Audio262702.this.updateRepeatButton(Audio262702.this.getRepeatMode());
            Audio262702.this.startCacheSync();
        }

        // Only serviceBound is cleared; serviceBinding stays set, so onStart does not bind again
        // until onStop has unbound and cleared both.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio262702.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file for this screen is requested before startCacheSync, so a sync started
            // here runs after that request.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio262702_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    //----------------------------------------------------------------------
    //  Cache Sync Task
    //----------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {

        /**
         * Reconciles cache entries with the playlist off the main thread; the activity field must
         * be set before execute, as startCacheSync does.
         */
        Audio262702 activity;

        /**
         * Walks every track, stopping early when cancelled, and returns whether any cache entry
         * changed. With the audio service connected it also corrects playing statuses; without it
         * only the downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {

                boolean keepCacheFile = CachePreferences.isKeepCacheFileEnabled();
                boolean queueAutoEnabled = CachePreferences.isAutomaticDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays a different playlist, AudioItem.empty() is compared
                    // instead of its item, and playingThisPlaylist being false keeps the status
                    // block below from marking any track.
                    AudioItem currentTrack = (!playingThisPlaylist) ? AudioItem.empty() : activity.audioService.getCurrentItem();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameItem(currentTrack);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    File file = null;
                                    // The file is checked only when keepCacheFile is on; with it
                                    // off fileExists stays false, so every entry marked downloaded
                                    // is set back to not downloaded.
                                    if (keepCacheFile && activity.cacheService != null && url != null && url.length() > 0) {
                                        file = new File(activity.cacheService.getPath(url));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CACHE_STATE status = cacheItem.state;
                                // With automatic download on, a queued cacheable, non-live track
                                // is downloaded without autoplay.
                                if (queueAutoEnabled && status == CacheItem.CACHE_STATE.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if (status == CacheItem.CACHE_STATE.PLAYING || status == CacheItem.CACHE_STATE.STREAMING) {
                                    // A track still marked playing or streaming that is not the
                                    // service's current track on this playlist is marked stopped.
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CACHE_STATE.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, or PAUSED while paused; a stopped service
                            // leaves its status unchanged.
                            if (playingThisPlaylist && isCurrentTrack) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CACHE_STATE.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CACHE_STATE.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CACHE_STATE.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    File file = null;
                                    boolean fileExists = false;
                                    if (keepCacheFile && activity.cacheService != null && url != null && url.length() > 0) {
                                        file = new File(activity.cacheService.getPath(url));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        /**
         * Runs on the main thread: redraws the list only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    //----------------------------------------------------------------------
    //  Broadcast Receivers
    //----------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Example: AUTOPLAY true with a FROM_URI found at index 4 plays track 4; a uri not in the
         * playlist gives -1 and is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once the file is in the cache.
            if (playlist != null && intent.getBooleanExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false)) {
                int position = playlist.indexOfUri(intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI"));
                if (position >= 0) {
                    playTrackAt(position);
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isCurrentPlaylist()) {
                return;
            }

            String action = intent.getAction();
            if ("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.STATE");
                int playerType = intent.getIntExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);

                // The state name is parsed with valueOf, so it must be an exact PlaybackState
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Playing refreshes the bar, which queues the ticker again, shows pause and
                    // stops the blinking.
                    case Playing:
                        Audio262702.this.updateSeekBar();

                        Audio262702.this.updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing writes the new title, shows pause and resets the bar and time to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            Audio262702.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio262702.this.updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        Audio262702.this.updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio262702.this.setCurrentTime("0:00");
                        Audio262702.this.updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            Audio262702.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio262702.this.seekBar != null) {
                    // A seek reported by the service moves the bar and the time label.
                    int position = intent.getIntExtra("com.velvevel.awing.campursarikoplo.extra.SEEK_POSITION", 0);
                    Audio262702.this.seekBar.setProgress(position);
                    Audio262702.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while stopped, a title other than no_track is
                // blanked instead of replaced.
                String text = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                Audio262702.this.setTrackTitle(text);
            } else if ("com.velvevel.awing.campursarikoplo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velvevel.awing.campursarikoplo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE");
                // Errors are shown in the title line.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.velvevel.awing.campursarikoplo.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the preferred modes, sync it
     * into the service, refresh the list and buttons and resume a waiting info lookup; LOADED also
     * saves it and refreshes the seek bar. NOT_LOADED falls back to expansion. EXPANDED, and an
     * ERROR with status ERROR_EXPANDING, stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist: true when the service has no playlist or holds that one.
                boolean currentList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Read before the swap so the preferences, not the loaded playlist, decide both
                // modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio262702_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio262702.this.playlist = loadedPlaylist;

                    Audio262702.this.playlist.repeatMode = repeatMode;
                    Audio262702.this.playlist.playMode = shuffleMode;

                    Audio262702.this.syncServicePlaylist(Audio262702.this.playlist);

                    Audio262702.this.updateAdapter();
                    Audio262702.this.resumeTrackInfo();

                    Audio262702.this.updateShuffleButton(getShuffleMode());
                    Audio262702.this.updateRepeatButton(getRepeatMode());

                    Audio262702.this.savePlaylist();

                    // A service that was on the previous playlist is moved to the loaded one.
                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    Audio262702.this.updateSeekBar();
                    if (audioService != null && Audio262702.this.isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio262702.this.blinkController != null) {
                                Audio262702.this.blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean currentList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio262702_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio262702.this.playlist = loadedPlaylist;

                    Audio262702.this.playlist.repeatMode = repeatMode;
                    Audio262702.this.playlist.playMode = shuffleMode;

                    Audio262702.this.syncServicePlaylist(Audio262702.this.playlist);

                    Audio262702.this.updateAdapter();
                    Audio262702.this.resumeTrackInfo();

                    Audio262702.this.updateShuffleButton(getShuffleMode());
                    Audio262702.this.updateRepeatButton(getRepeatMode());

                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                // The spinner stops even when the manager had no playlist to give.
                Audio262702.this.stopRefreshAnimation();
            } else if ("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvevel.awing.campursarikoplo.Audio262702.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra is parsed with valueOf; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio262702.this.stopRefreshAnimation();
                            break;
                        default:
                            break;

                    }

                }
            }
        }
    }

}

/*
 * Shows one fixed list of audio tracks, plays them through a bound AudioService, and manages
 * per-track cache downloads, device sounds and track-info dialogs. onCreate either builds the
 * playlist straight from resource arrays or, for an expandable list, asks
 * Audio262700_PlaylistManager to load a saved JSON file or expand the arrays. That service answers
 * by broadcast and hands the Playlist over through its static current-playlist slot. onStart binds
 * the player and cache services and registers four broadcast receivers, and onStop undoes all of
 * it, so screen updates arrive only while the screen is started. Once both services are connected
 * a CacheStateTask reconciles cache entries with files and playback, and shuffle and repeat modes
 * live in shared preferences that every mode read goes back to.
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

import com.velvevel.awing.campursarikoplo.AudioService.PlaybackState;
import com.velvevel.awing.campursarikoplo.CacheItem.CACHE_STATE;
import com.velvevel.awing.campursarikoplo.Playlist.AdvanceReason;
import com.velvevel.awing.campursarikoplo.Playlist.PlayMode;
import com.velvevel.awing.campursarikoplo.Playlist.PlaylistSource;
import com.velvevel.awing.campursarikoplo.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Besides the activity lifecycle it takes three kinds of callbacks: button taps through onClick,
 * and row taps and row context menus from PlaylistAdapter, which is built with this instance in
 * all three listener slots. Most fields below are filled lazily and may be null whenever the
 * lifecycle step that sets them has not yet run.
 */
public class Audio262700 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuBuilder {

    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key; the answer comes entirely from
        // AndromoActivity.ParentHelper.
        return parentChecker.isReachable(this, "material");
    }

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
        // The candidate parent screens come from a string array resource, so the list can change
        // without touching this class.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio262700_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean sFirstRun = true;

    /**
     * The list this screen shows and edits. It starts null for expandable lists and is replaced
     * wholesale: by the built list in onCreate, by the manager's loaded or expanded list in
     * PlaylistManagerReceiver, or by the service's own instance in onServiceConnected when the two
     * are the same playlist.
     */
    private Playlist playlist;

    int appNameId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state, and the stop handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Vibrant palette colour last applied as the background of the controls bar; it keeps its old
     * value when the palette reports -1.
     */
    private int swatchColor;
    
    /**
     * Kept in fields so setPlayPauseVisible can swap the two buttons without a lookup each time;
     * both are looked up again there if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read in onServiceConnected and refreshPlaylistAdapter, where a true value makes the screen
     * play track 0 and then resets the flag; onCreate sets it false.
     */
    private boolean needsRefresh;

    /**
     * The menu group (1 to 3) waiting on a permission; -1 means none. It is always cleared
     * together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index to set once permission arrives; -1 means none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart; DOWNLOAD makes playTrack fetch an
     * uncached track into the cache before it is played.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Set when the player binding connects and cleared only in onDestroy, so after a disconnect or
     * onStop it may still point at the last service instance; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * One reused toast, so a new message replaces the visible one instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the transport buttons, title and time labels; applyToolbarTheme overwrites it from
     * the theme or palette before any control is tinted.
     */
    private int toolbarColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; derived from the toolbar
     * theme with toolbarColor as the fallback.
     */
    private int toolbarAccent = -536870913;

    /**
     * True between onServiceConnected and onStop or a disconnect; several paths use it to choose
     * between refreshing the screen and binding again.
     */
    private boolean serviceBound = false;
    /**
     * True from the bind request until onStop; with serviceBound it stops onStart from binding
     * twice and tells onStop that an unbind is owed.
     */
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * These four flags gate both the context-menu entries and the handling of the matching menu
     * groups; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays on the toolbar or is removed
     * from the menu.
     */
    private boolean shareMenuShown = true;
    /**
     * True when the track arrays must be expanded by the playlist manager instead of being read
     * directly; it also turns on the refresh work in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Non-null only while the options menu holds the refresh entry, which happens only when
     * needRefreshAction is true.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and carried
     * across recreation in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;

    /**
     * Bound cache service; like audioService it is not cleared on disconnect, only cacheBound is.
     */
    private AudioCacheService cacheService;
    /**
     * True between the cache service's connect and onStop or disconnect; playTrack only tries the
     * download path while it is set.
     */
    private boolean cacheBound;
    private CacheLoader cacheLoader;

    /**
     * The single cache reconciliation task; it is not cleared when it finishes, so it runs at most
     * once per onStart-to-onStop cycle.
     */
    private CacheStateTask cacheTask;

    /**
     * Runs CacheStateTask once both the player and the cache service are connected.
     */
    private void startCacheSync() {
        // Either connection may finish first, so both call this; the task starts on the second
        // one, and the null check stops a later connect from starting another.
        if (this.serviceBound && this.cacheBound && this.cacheTask == null) {
            this.cacheTask = new CacheStateTask();
            // The activity reference must be set before execute because doInBackground reads every
            // field through it.
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    // Toggles the elapsed-time label while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio262700.this.timeCurrentView != null) {
                if (Audio262700.this.blinkOn) {
                    Audio262700.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio262700.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flip for the next tick: starting from false, the first tick hides the label, the
                // second shows it, and so on while the Blinker runs.
                Audio262700.this.blinkOn = !Audio262700.this.blinkOn;
            }
        }
    });
    /**
     * Whether the next blink tick shows the elapsed-time label.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, normally the main thread, so runnables
     * posted from lookup callbacks touch dialogs and fields there.
     */
    private final Handler handler = new Handler();

    /**
     * Called with palette colours for the toolbar; -1 for the vibrant colour leaves the controls
     * background as it is, and the dark muted colour goes on to applyToolbarTheme, where -1 means
     * use the theme's text colour instead.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkMutedColor) {
        if (vibrantColor != -1) {
            swatchColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(darkMutedColor);
    }

    /**
     * Builds the view, wires listeners, restores track-info and menu state, and starts the
     * playlist either synchronously or through the playlist manager. Playback wiring waits for
     * onStart, since the service connections and receivers are set up there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio262700_activity_title);
        // The stub is replaced by the music_controls layout. With an inflated id of NO_ID the new
        // root keeps whatever id the layout file gives it. onToolbarSwatchReady finds
        // R.id.music_controls as a LinearLayout only if that root carries the id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because they are toggled later; the other buttons are
        // only wired here. Each listener is set only when the layout has that view.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton=(ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton=(ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the rows, so row changes need no
        // relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId starts at -1 and is filled once from AppNameHelper.getAppNameId. It is later
        // passed to AppNameHelper.getAppName when building share text.
        if (appNameId == -1) {
            appNameId = AppNameHelper.getAppNameId(this);
        }
        // True when a track-info dialog was open or a lookup was in flight; it makes the playlist
        // load below ask for max age 0 instead of a day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running, so it is treated like an open info
            // dialog when choosing the load age below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text at once so the title does not sit empty until the
            // service reports.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // These three values survive recreation because the menu and spinner are rebuilt later
            // than this point.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared here, so neither onServiceConnected nor refreshPlaylistAdapter auto-plays on
        // this start.
        this.needsRefresh = false;
        // When the manager is still loading or expanding for an earlier instance, no new request
        // is sent; its result reaches this instance by broadcast once the receiver is registered
        // in onStart.
        if (!Audio262700_PlaylistManager.isLoadingOrExpanding(this)) {
            // The answer depends only on the track types and files arrays, so it is the same on
            // every start unless the resources change.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio262700_track_types, R.array.Audio262700_track_files);
            if (!this.playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string as expandPlaylist uses for the expanded list.
                builder.id = "Audio262700/playlist_744466_617121_262700";
                // addTracks returns the builder that carries the tracks, and the remaining
                // settings go on that returned builder before build.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio262700_track_files, R.array.Audio262700_track_titles, R.array.Audio262700_track_descriptions, R.array.Audio262700_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                // Modes come from preferences so a rebuilt list matches what the user last chose.
                tracksBuilder.playMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                // Creates the adapter on first call and scrolls to the list position saved in
                // onPause.
                this.refreshPlaylistAdapter();
            } else {
                // Keeps the refresh action, since an expandable list can be fetched again.
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours: a saved file up to a day old is accepted on a normal
                // start, while a start that must restore track info passes 0.
                this.loadPlaylistFile((!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
        } else {
            // Only on a fresh start; after recreation the restored flags stay as they were saved.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio262700_track_types, R.array.Audio262700_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the spinner, or defers it until the menu exists, while an expansion is
            // running.
            if (Audio262700_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }

        // Volume keys on this screen change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 selects the theme-derived colours; a palette colour may replace them later through
        // onToolbarSwatchReady.
        this.applyToolbarTheme(-1);
    }

    /**
     * Recomputes the two tint colours and applies them to each control found. A paletteColor of -1
     * means read the text colour of the toolbar theme; if that theme attribute resolves to 0 the
     * previous toolbarColor stays. The accent is then taken from the same theme, with toolbarColor
     * as the fallback. Controls absent from the layout are skipped, so the method works before and
     * after the stub is inflated.
     */
    private void applyToolbarTheme(int paletteColor) {
        TextView totalTimeView;
        ImageView shuffleIndicator;
        ImageView repeatIndicator;
        ImageView pauseButtonIcon;
        TextView currentTimeView;
        ImageView nextButtonIcon;
        ImageView prevButtonIcon;
        ImageView playButtonIcon;
        TextView trackTitleTextView;
        if (paletteColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
            }
        } else {
            this.toolbarColor = paletteColor;
        }
        // Default accent when the toolbar theme attribute is absent: the same colour as the
        // controls.
        this.toolbarAccent = this.toolbarColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.wrapTheme(this, toolbarThemeId), this.toolbarColor);
        }
        if ((playButtonIcon = (ImageView)this.findViewById(R.id.play)) != null) {
            playButtonIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        if ((pauseButtonIcon = (ImageView)this.findViewById(R.id.pause)) != null) {
            pauseButtonIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        if ((trackTitleTextView = (TextView)this.findViewById(R.id.track_title)) != null) {
            trackTitleTextView.setTextColor(this.toolbarColor);
        }
        if ((currentTimeView = (TextView)this.findViewById(R.id.time_current)) != null) {
            currentTimeView.setTextColor(this.toolbarColor);
        }
        if ((prevButtonIcon = (ImageView)this.findViewById(R.id.prev)) != null) {
            prevButtonIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        if ((nextButtonIcon = (ImageView)this.findViewById(R.id.next)) != null) {
            nextButtonIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators take the accent here; updateShuffleIcon and updateRepeatIcon later switch
        // them to toolbarColor when their mode is on.
        if ((shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            shuffleIndicator.setColorFilter(this.toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        if ((repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            repeatIndicator.setColorFilter(this.toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        if ((totalTimeView = (TextView)this.findViewById(R.id.time_total)) != null) {
            totalTimeView.setTextColor(this.toolbarColor);
        }
    }

    private static String getEventName() {
        // Builds "audio_event" at run time: "Audio".toLowerCase() gives "audio" and the suffix is
        // appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service once per bind cycle and the cache service, registers the receivers
     * that keep the screen in step with playback, cache, ringtone and playlist events, then
     * redraws the playback controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a change of the default play mode in settings takes effect on
        // return.
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // The binding flag stops a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.velvevel.awing.campursarikoplo.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard; onStop unbinds it unconditionally, so the two
        // calls stay paired.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvevel.awing.campursarikoplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, filter);
        }
        // Before the player connects this uses the service reference kept from an earlier
        // connection, if any; with none the seek bar is just disabled.
        this.refreshPlaybackUi();
    }

    /**
     * On returning to a stopped screen an expandable list is brought up to date from the manager's
     * last recorded status: EXPANDED starts a fresh expansion and SAVED reloads the file with the
     * one-day limit. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus pStatus = Audio262700_PlaylistManager.readStatus(this);
            if (pStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (pStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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
        // Saves the scroll position, playback state and current index on every pause, so
        // refreshPlaylistAdapter can scroll back after recreation.
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes what onStart set up, in this order: save the playlist, cancel cache sync, unbind the
     * player, unregister receivers, unbind the cache, then drop cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so it is not handed a second playlist
        // to save at the same time.
        if (this.playlistExpandable && !Audio262700_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // An unbind is owed both after a connect and while a bind is still pending, since
        // bindService was called in either case.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Paired with the unconditional bind in onStart.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Forgetting these views makes the next refreshPlaybackUi look them up again and reload
        // the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        // The menu item outlives this stop, so its spinner view is removed here.
        this.stopRefreshSpin();
    }

    /**
     * By now onSaveInstanceState has already stored pendingItem, so clearing it here does not lose
     * a lookup across recreation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup would otherwise call back into a destroyed activity and try to show its
        // dialog.
        if (this.infoLoadTask != null) {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when set; onCreate reads the key back as null otherwise.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.infoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.infoArtist);
        savedInstanceState.putString("TrackInfoYear", this.infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.infoDescription);
        // These last values are restored by onCreate only when a saved state exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int rotation = -1;

    /**
     * The playlist is built without tracks; the manager fills it from the resource array ids in
     * the extras. It is handed over through the static setCurrentPlaylist before startService, and the
     * manager saves to the JSON file after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio262700_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio262700/playlist_744466_617121_262700";
        builder.source = PlaylistSource.AUTOMATIC;
        // Mode settings come from preferences so the expanded list keeps the user's choice.
        builder.playMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The manager reads this static slot when it handles the EXPAND intent, so it must be set
        // before startService.
        Audio262700_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262700_track_files);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262700_track_titles);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262700_track_descriptions);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262700_track_types);
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", "Audio262700_playlist.json");
        intent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Results come back through PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
        this.startService(intent);
        this.startRefreshSpin();
    }

    /**
     * Joins this screen to the player service on connect: it redraws the controls, reconciles
     * playlists so both sides hold the same list, then syncs the mode icons and may start cache
     * sync.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; the cast ties this connection to
            // AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Redraws first with whatever playlist is current, then the blink starts if playback
            // is paused.
            Audio262700.this.refreshPlaybackUi();
            if (audioService.getState() == PlaybackState.Paused) {
                if (Audio262700.this.blinkController != null) {
                    Audio262700.this.blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list that is not the same playlist keeps it, and the
                // screen keeps its own; nothing is transferred.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means index changes made by the service
                        // and by this screen act on one object.
                        playlist = servicePlaylist;
                        // startPosition is reset and auto-start turned off whenever the service's
                        // playlist is adopted or replaced from this screen.
                        Audio262700.this.audioService.startPosition = 0;
                        Audio262700.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service list is replaced by this screen's list, with auto
                    // start turned off.
                    Audio262700.this.audioService.setPlaylist(playlist);
                    Audio262700.this.audioService.startPosition = 0;
                    Audio262700.this.audioService.setAutoStart(false);
                }
                // Playing needs the bound service, which is why this check sits in the connection
                // callback.
                if (needsRefresh) {
                    Audio262700.this.playTrack(0);
                    needsRefresh = false;
                }
            }
            // Icons follow the stored preferences rather than the service, matching getShuffleMode
            // and getRepeatMode.
            Audio262700.this.updateShuffleIcon(getShuffleMode());
            Audio262700.this.updateRepeatIcon(getRepeatMode());
            // Starts CacheStateTask only if the cache service is connected too.
            Audio262700.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder shape as the player connection, cast to the cache service.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to use this screen's own cache file name.
            cacheService.requestCacheFile("Audio262700_cache.dat");
            Audio262700.this.startCacheSync();
        }

        // Drops the loader reference as well; cacheService itself is kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Updates the seek bar and elapsed time once a second while the service is playing. Each run
     * reposts itself on the seek bar only while playing, so the loop stops by itself on pause or
     * stop, and refreshPlaybackUi starts it again. A null seek bar, as after onStop, also ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = Audio262700.this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio262700.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio262700.this.setCurrentTimeText("0:00");
                    }
                    if (Audio262700.this.audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Hands the playlist to the service, carrying over its current track when the service holds an equivalent playlist.
    private void attachPlaylistToService(Playlist target) {
        if (this.audioService != null && target != null) {
            Playlist source = this.audioService.getPlaylist();
            if (source != null) {
                // Called before the comparisons below.
                Playlist.prepareCompare();
                // When the service already holds a playlist equal to this activity's current one,
                // no index carry-over is done; only playbackState is copied onto target before the
                // service takes it.
                if (!source.isIdentical(this.playlist)) {
                    // A service list that is not the same playlist as target is left alone: the
                    // method returns before target reaches the service.
                    if (!source.isSamePlaylist(target)) {
                        return;
                    }
                    // Starts from the service's own index and keeps it only when it still points
                    // at the item the service is playing.
                    int sCurrentTrackIndex = source.getCurrentIndex();
                    if (sCurrentTrackIndex == -1 || !AudioItem.same(source.getItem(sCurrentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Example: the service plays uri X, which was index 4 in its old list;
                            // if target holds X at index 2, matched by item or failing that by
                            // uri, target's current index becomes 2.
                            sCurrentTrackIndex = target.indexOf(currentTrack);
                            if (sCurrentTrackIndex == -1) {
                                sCurrentTrackIndex = target.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            sCurrentTrackIndex = -1;
                        }
                    }
                    // A -1 result, meaning not found, leaves target's own current index unchanged.
                    if (target.isValidIndex(sCurrentTrackIndex)) {
                        target.setCurrentIndex(sCurrentTrackIndex);
                    }
                }
                // Carries the playback state so the new list reports the same state the service is
                // in.
                target.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(target);
            // Resets the start offset so the service does not resume the new list part-way.
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's list as
     * this screen's playlist and share it with the service; NOT_LOADED falls back to expanding the
     * resources; ERROR only stops the spinner after an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService stays true when the service is bound with no list or with the same
                // playlist as the one being replaced; a bound service holding another list is left
                // alone.
                boolean syncService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }
                // Modes are read before the list is swapped and then written onto it, so
                // preferences win over whatever the file held.
                final RepeatMode repeatMode = getRepeatMode();
                final PlayMode playMode = getShuffleMode();
                // Static handoff: the manager leaves the list in this slot before broadcasting.
                Playlist loadedPlaylist = Audio262700_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio262700.this.playlist = loadedPlaylist;
                    Audio262700.this.playlist.repeatMode = repeatMode;
                    Audio262700.this.playlist.playMode = playMode;
                    // This may already give the service the list; the syncService step below then
                    // sets it once more with a reset start offset.
                    Audio262700.this.attachPlaylistToService(Audio262700.this.playlist);
                    Audio262700.this.refreshPlaylistAdapter();
                    Audio262700.this.resumeTrackInfo();
                    Audio262700.this.updateShuffleIcon(getShuffleMode());
                    Audio262700.this.updateRepeatIcon(getRepeatMode());
                    // Saves right away, so the file holds the list with the current preference
                    // modes.
                    Audio262700.this.savePlaylistFile();
                    if (syncService) {
                        Audio262700.this.audioService.setPlaylist(playlist);
                        Audio262700.this.audioService.startPosition = 0;
                    }
                    // Redraws after the service has the list, so isPlaylistActive inside sees the
                    // new state.
                    Audio262700.this.refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        PlaybackState pstate = audioService.getState();
                        if (pstate == PlaybackState.Paused) {
                            if (Audio262700.this.blinkController != null) {
                                Audio262700.this.blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the list is built from resources instead; the result arrives
                // as PLAYLIST_EXPANDED.
                Audio262700.this.expandPlaylist();
            } else if ("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED except that no save is started here, since
                // expandPlaylist asks the manager to save after expanding, and the spinner stops
                // whether or not a list came.
                boolean syncService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncService = false;
                }
                final RepeatMode repeatMode = getRepeatMode();
                final PlayMode playMode = getShuffleMode();
                Playlist loadedPlaylist = Audio262700_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio262700.this.playlist = loadedPlaylist;
                    Audio262700.this.playlist.repeatMode = repeatMode;
                    Audio262700.this.playlist.playMode = playMode;
                    Audio262700.this.attachPlaylistToService(Audio262700.this.playlist);
                    Audio262700.this.refreshPlaylistAdapter();
                    Audio262700.this.resumeTrackInfo();
                    Audio262700.this.updateShuffleIcon(getShuffleMode());
                    Audio262700.this.updateRepeatIcon(getRepeatMode());
                    if (syncService) {
                        Audio262700.this.audioService.setPlaylist(playlist);
                        Audio262700.this.audioService.startPosition = 0;
                    }
                }
                Audio262700.this.stopRefreshSpin();
            } else if ("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name PlaylistStatus does not have.
                String statusText = intent.getStringExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Audio262700.this.stopRefreshSpin();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone result and error actions; neither branch acts on
     * them.
     */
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
     * True while the track-info dialog is open; its OK button and cancel clear it, and onCreate
     * uses it to pick the playlist load age after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            Audio262700.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays trackIndex through the service, or first downloads it into the cache in download mode.
     * The playlist index is set before anything else so the list highlights the tapped row even if
     * the service is not bound. The item comes from the adapter at the same index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            track = (AudioItem)playlistAdapter.getItem(trackIndex);
        }
        // In download mode a track with no cache file yet is downloaded first; the cache receiver
        // plays it once it is there.
        if (track != null && this.streamMode == PlayerType.DOWNLOAD && this.cacheBound && track.isCacheable() && !track.type.isLiveStream()
                && !new File(this.cacheService.getPath(track.uri)).exists()) {
            this.cacheService.download(track.uri, false, true);
            return;
        }
        // Without a bound service nothing more happens; the index change above still stands.
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            // The service acts on the TRACK_INDEX extra, and a started service keeps running after
            // this screen unbinds.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Forgetting the title view makes refreshPlaybackUi fetch it and set the new title.
            trackTitleView = null;
            // If not yet bound, the same play intent is reused to bind; onServiceConnected redraws
            // once connected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the list, the icon and preferences; the stored name is
     * what getRepeatMode reads back. A null or empty message shows no toast.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Sets the play mode on both this screen's list and the service's list, reshuffling each when
     * the mode is SHUFFLE, then updates the icon and preferences.
     */
    private void applyShuffleMode(PlayMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.playMode = shuffleMode;
            if (shuffleMode == PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = shuffleMode;
            if (shuffleMode == PlayMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (this.playlist != null) {
                    // When the service holds the same object as this screen, it was shuffled just
                    // above and now has the same order, so it is not shuffled a second time.
                    shouldShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = this.getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * With a preferences object, the stored name, or OFF when none is stored, decides the mode;
     * the fallbacks to the playlist, the service and OFF run only when that yields null. A stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the play mode, with SEQUENTIAL as the default stored name.
     */
    private PlayMode getShuffleMode() {
        PlayMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlayMode();
            } else {
                mode = PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with 0 when none is (an empty or unlaid list).
     * refreshPlaylistAdapter scrolls back to it. playbackState must be non-null, since name() is
     * called on it.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences is private to this activity class; refreshPlaylistAdapter reads
            // listIndex from the same file.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh entries. A spinner
     * requested before the menu existed is started here once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuShown) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh entry refreshItem is null, so startRefreshSpin only records its
        // request.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored modes each time the menu opens; any play
     * mode other than SEQUENTIAL ticks the on entry, and an unexpected repeat mode ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            MenuItem option;
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                PlayMode shuffleState = this.getShuffleMode();
                option = shuffleSubmenu.findItem(shuffleState == PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            MenuItem option;
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatState = this.getRepeatMode();
                switch (repeatState) {
                case OFF:
                    option = repeatSubmenu.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    option = repeatSubmenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    option = repeatSubmenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    option = repeatSubmenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow actions: stop, refresh, share, current track and the mode
     * submenus. Items not handled here, or handled with a false result, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (this.audioService != null) {
                Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(i);
            }
            result = true;
            break;
        case R.id.refresh:
            // Saves the scroll position first so the rebuilt list can return to it.
            this.savePlaylistPosition();
            this.expandPlaylist();
            Audio262700.getEventName();
            this.getActivityTitleForAnalytics();
            result = true;
            break;
        case R.id.share:
            // Share text is chosen in order: the service's now-playing title plus the shared uri,
            // else a description of the playlist's current track, else the app name.
            String statusText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    // The no_track placeholder counts as no title, leaving the text empty.
                    if (!title.equals(this.getString(R.string.no_track))) {
                        statusText = this.getString(R.string.listening_to, title);
                    } else {
                        statusText = "";
                    }
                }
                // Example: title "Song" and a uri that should be shared give the listening_to text
                // for "Song", a space, then the uri.
                AudioItem track = this.audioService.getCurrentItem();
                if (track != null && track.shouldShareUri()) {
                    if (statusText.length() > 0) {
                        statusText = statusText + " ";
                    }
                    statusText = statusText + track.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                // describeTrack already wraps its text in listening_to.
                statusText = this.describeTrack(this.playlist.getCurrentItem());
            }
            // Falls back to the app name, resolved through the appNameId set in onCreate.
            if (statusText.length() == 0) {
                statusText = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameId));
            }
            Intent shareI = new Intent("android.intent.action.SEND");
            shareI.setType("text/plain");
            shareI.putExtra("android.intent.extra.TEXT", statusText);
            this.startActivity(shareI);
            result = true;
            break;
        case R.id.goto_current_track:
            // This entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.shuffle_mode_on:
            this.applyShuffleMode(PlayMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            this.applyShuffleMode(PlayMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat entries act only when a playlist exists; otherwise the superclass gets the
            // item.
            if (this.playlist != null) {
                this.applyRepeatMode(RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.applyRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;
            }
            break;
        }
        // Any case handled with true returns without calling the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both sides exist and the service holds the same playlist; most playback
     * screen updates are gated on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Group ids encode the action and item ids the track index, which onContextItemSelected
     * decodes. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, since the lookup needs it.
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed) {
                // Ringtones are offered only on devices with phone service, matching the check in
                // setAsSound.
                if (this.hasPhoneService()) {
                    menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationAllowed) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache actions, groups 11 to 19 in the order of their titles
            if (item != null && item.isCacheable()) {
                String[] cacheActions = this.getResources().getStringArray(R.array.audio_context_menu_cache_actions);
                for (int i = 0; i < cacheActions.length; i++) {
                    menu.add(11 + i, trackIndex, Menu.NONE, cacheActions[i]);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id carries the track index set in onCreateTrackContextMenu; -1 goes to the
        // superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
            // Groups 1 to 3 first make sure system settings may be written; if not, the settings
            // screen is opened and onActivityResult resumes with the storage step.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(1, trackIndex);
                    } else {
                        this.requestWriteSettingsAndSet(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(2, trackIndex);
                    } else {
                        this.requestWriteSettingsAndSet(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(3, trackIndex);
                    } else {
                        this.requestWriteSettingsAndSet(3, trackIndex);
                    }
                }
                break;
            // Shares the description of the chosen track as plain text; a missing playlist or item
            // is reported by a long toast.
            case 4:
                Intent intent = null;
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackDescription = this.describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // lookup for it.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download with autoplay: AudioCacheServiceReceiver plays the track once the cache
            // reports it.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true);
                                } else {
                                    // Without a bound cache service the request goes as a DOWNLOAD
                                    // intent with the same autoplay choice.
                                    Intent i = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", true);
                                    this.startService(i);
                                }
                                Audio262700.getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            // Download without autoplay; the receiver ignores the completion.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent i = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false);
                                    this.startService(i);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise nothing is done.
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track through playTrack.
            case 14:
                this.playTrack(trackIndex);
                Audio262700.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrack(trackIndex);
                Audio262700.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pausing applies only when this row is the service's current track in the
                    // same playlist.
                    boolean needAudioStop = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (needAudioStop) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean needAudioStop = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (needAudioStop) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;
            // Resets the stored progress to 0, and also seeks the player to 0 when this row is the
            // current track; the rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean needAudioStop = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (needAudioStop) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        // For a track that is not playing only the stored progress is reset.
                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when bound or through a DELETE intent otherwise.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups return the superclass result straight away, skipping the result
            // below.
            default:
                return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Stores the pending group and track first, since the dialog callbacks and
     * onRequestPermissionsResult read them. With storage permission granted it sets the sound at
     * once; otherwise it asks, after a rationale dialog when Android suggests one. The group
     * number doubles as the permission request code, so onRequestPermissionsResult can map it
     * back.
     */
    private void requestStorageAndSet(final int requestCode, final int track) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        // Positive asks for the permission, anything else clears the pending pair.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the field rather than the parameter; it still holds
                            // requestCode unless another request replaced it.
                            ActivityCompat.requestPermissions(Audio262700.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio262700.this.pendingRequestCode);
                            break;
                        default:
                            Audio262700.this.pendingRequestCode = -1;
                            Audio262700.this.pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio262700.this.pendingRequestCode = -1;
                            Audio262700.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio262700.this.pendingRequestCode = -1;
                        Audio262700.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // Menu groups 1 to 3 map to the ringtone, notification and alarm types that
            // getSoundLabel accepts.
            switch (requestCode) {
            case 1:
                this.setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The pending pair is cleared after a direct set, so a later permission result cannot
            // act on it.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by requestStorageAndSet. An empty
     * grantResults array, as for an interrupted request, counts as denied. The pending pair is
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen where the user lets this app write settings; its return arrives in
     * onActivityResult with request code 50, with the pending pair still stored.
     */
    private void requestWriteSettingsAndSet(int requestCode, int track) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = track;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI makes the screen open for this app directly.
                    intent.setData(Uri.parse("package:com.velvevel.awing.campursarikoplo"));
                    Audio262700.this.startActivityForResult(intent, 50);
                    break;
                }
                default: {
                    Audio262700.this.pendingRequestCode = -1;
                    Audio262700.this.pendingTrackIndex = -1;
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    Audio262700.this.pendingRequestCode = -1;
                    Audio262700.this.pendingTrackIndex = -1;
                }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio262700.this.pendingRequestCode = -1;
                Audio262700.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (API 23) the permission is granted at install and this returns true; from
     * then on Settings.System.canWrite checks the user's choice.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Shows the progress dialog again, now that the playlist has come, for a lookup that waited
     * for it.
     */
    private void resumeTrackInfo() {
        if (this.infoWaitsForPlaylist) {
            this.infoWaitsForPlaylist = false;
            // removeDialog drops the cached progress dialog, so showDialog builds a new one and
            // onPrepareDialog starts the lookup again, now with the playlist set.
            this.removeDialog(3);
            this.showDialog(3);
        }
    }

    /**
     * A null URL always returns false, and so does one equal to lastInfoUrl.
     */
    private boolean isDifferentFromLastUrl(String url) {
        boolean result = false;
        if (url != null && !url.equals(this.lastInfoUrl)) {
            result = true;
        }
        return result;
    }

    /**
     * The track whose info is being looked up; saved across recreation and cleared when the lookup
     * ends or is cancelled.
     */
    AudioItem pendingItem;
    // Set while a restored lookup of a bundled track waits for the playlist, which gives its folder
    private boolean infoWaitsForPlaylist;
    /**
     * Texts shown by the info dialog; a null or empty value hides that section in onPrepareDialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the info dialog, restored after layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * The running lookup task, cancelled in onDestroy and from the progress dialog.
     */
    TrackInfoLoader infoLoadTask;
    /**
     * Restored from the instance state and compared in isDifferentFromLastUrl before a live stream
     * lookup.
     */
    volatile String lastInfoUrl;

    /**
     * Ends a lookup: clears the task and pending item at once, then on the handler's thread closes
     * the progress dialog, fills the info fields and opens the info dialog. Artist, album and year
     * are always blanked here; the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo loadResult) {
        this.infoLoadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posting lets lookup callbacks call this from any thread while the dialog calls run
            // on the handler's thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio262700.this.removeDialog(3);
                    // The check against StreamInfo.empty() uses reference identity, so only that
                    // exact instance counts as no result.
                    if (loadResult != null && loadResult != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0) {
                            // Example: item title "Radio A" and song title "Tune" give "Radio A",
                            // a blank line, then "Tune".
                            Audio262700.this.infoTitle = item.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
                        } else {
                            Audio262700.this.infoTitle = item.title;
                        }
                        // Five lines: online/offline status (status other than 0 means
                        // online), current and unique listeners, peak, max and bitrate.
                        Audio262700.this.infoShoutcast = (loadResult.status != 0 ? Audio262700.this.getString(R.string.metadata_status_online) : Audio262700.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio262700.this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator + Audio262700.this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator + Audio262700.this.getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator + Audio262700.this.getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        Audio262700.this.infoTitle = item.title;
                        Audio262700.this.infoShoutcast = "";
                    }
                    Audio262700.this.infoArtist = "";
                    Audio262700.this.infoAlbum = "";
                    Audio262700.this.infoYear = "";
                    Audio262700.this.infoDescription = item.description;
                    Audio262700.this.infoScrollY = 0;
                    Audio262700.this.showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above when dialog 2 shows.
                    Audio262700.this.showDialog(2);
                    Audio262700.this.isDifferentFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * Body of the info dialog; kept so onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll.
     */
    private View trackInfoView;

    /**
     * Builds dialog 2, the info box whose OK and cancel clear showingTrackInfo, and dialog 3, the
     * indeterminate progress shown during a lookup. Each is built once per id until removeDialog;
     * filling and starting work happen in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            // Inflated without a parent because the alert dialog supplies its own container.
            this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Audio262700.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio262700.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog ends the lookup only when one is running;
                    // otherwise the dialog just closes, and a lookup waiting for the playlist is
                    // not made.
                    Audio262700.this.infoWaitsForPlaylist = false;
                    if (Audio262700.this.infoLoadTask != null) {
                        Audio262700.this.infoLoadTask.cancel(true);
                        Audio262700.this.infoLoadTask = null;
                        Audio262700.this.pendingItem = null;
                        Audio262700.this.removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each section from the stored fields, showing heading, divider line and
        // text only when the text is non-empty. Dialog 3 starts the lookup for pendingItem.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        titleText.setText(this.infoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when the description section is
                        // shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would be limited by the previous content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio262700.this.infoScrollY);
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
            }
        } else if (id == 3) {
            // A lookup starts every time dialog 3 is prepared. Live streams use HTTP only when the
            // URL differs from lastInfoUrl and otherwise show an empty result. Assets open from
            // the playlist's audio folder, and other tracks go to FileTrackInfoTask.
            final AudioItem gettingTrackInfo = this.pendingItem;
            // Without a pending item the final branch shows a no_track info box.
            if (gettingTrackInfo != null) {
                if (gettingTrackInfo.type.isLiveStream()) {
                    if (this.isDifferentFromLastUrl(gettingTrackInfo.uri)) {
                        this.pendingItem = gettingTrackInfo;
                        HttpInfoTask httpTask = new HttpInfoTask(new Audio262700LoadListener(this, gettingTrackInfo));
                        this.infoLoadTask = httpTask;
                        httpTask.execute(new String[] { gettingTrackInfo.uri });
                    } else {
                        // The same URL as before sends no HTTP request; the box shows only the
                        // title and description.
                        this.showTrackInfo(gettingTrackInfo, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = gettingTrackInfo;
                    TrackInfoCallback callbacks = new Audio262700TrackInfoCallback(this, gettingTrackInfo);
                    if (gettingTrackInfo.isAsset() && this.playlist == null) {
                        // Restored after a rotation before the manager brought the playlist back:
                        // resumeTrackInfo looks the track up once it comes.
                        this.infoWaitsForPlaylist = true;
                    } else if (gettingTrackInfo.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        this.infoLoadTask = assetTask;
                        try {
                            String assetUri = gettingTrackInfo.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty
                            // or null folder leaves the uri unchanged.
                            String audioFolder = this.playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetUri = audioFolder + "/" + assetUri;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // block turns that into an info box naming the file.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetUri) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoLoadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Audio262700.this.removeDialog(3);
                                        String lineSeparator = System.getProperty("line.separator");
                                        // Example: track "Intro" with uri "a.mp3" shows "Intro", a
                                        // blank line, then could_not_find_file formatted with
                                        // "a.mp3".
                                        Audio262700.this.infoTitle = gettingTrackInfo.title + lineSeparator + lineSeparator + Audio262700.this.getString(R.string.could_not_find_file, gettingTrackInfo.uri);
                                        Audio262700.this.infoAlbum = "";
                                        Audio262700.this.infoArtist = "";
                                        Audio262700.this.infoYear = "";
                                        Audio262700.this.infoShoutcast = "";
                                        Audio262700.this.infoDescription = gettingTrackInfo.description;
                                        Audio262700.this.infoScrollY = 0;
                                        Audio262700.this.showingTrackInfo = true;
                                        Audio262700.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read from their uri by FileTrackInfoTask.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callbacks);
                        this.infoLoadTask = fileTask;
                        fileTask.execute(new String[] { gettingTrackInfo.uri });
                    }
                }
            } else if (this.handler != null) {
                // Posted like the other results, so the dialog change happens after
                // onPrepareDialog returns.
                this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Audio262700.this.removeDialog(3);
                        Audio262700.this.infoTitle = Audio262700.this.getString(R.string.no_track);
                        Audio262700.this.infoAlbum = "";
                        Audio262700.this.infoArtist = "";
                        Audio262700.this.infoYear = "";
                        Audio262700.this.infoShoutcast = "";
                        Audio262700.this.infoDescription = "";
                        Audio262700.this.showingTrackInfo = true;
                        Audio262700.this.infoScrollY = 0;
                        Audio262700.this.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsAndSet. The result code
     * is not checked; the permission is read directly instead. If granted and the pending pair is
     * still set, the flow continues with the storage step; if not granted, the pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // The pair is -1 when the dialog was dismissed or the activity was recreated,
                // since the pair is not kept in the instance state.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is the RingtoneManager type. The work needs mounted external storage and
     * is refused for live streams, and for ringtones on devices without phone service. Each
     * failure shows a long toast.
     */
    private void setAsSound(int trackIndex, int type) {
        AudioItem item = null;
        // Mounted external storage is checked before the playlist or the item.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                // An invalid index leaves item null, which is reported below like an item that
                // could not be read.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean isPhone = this.hasPhoneService();
                        // Notification and alarm sounds are allowed without phone service; only
                        // ringtones need it.
                        if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder goes with the item so the service can find asset
                            // tracks, as the info lookup does.
                            intent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid; anything else throws
     * IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        String result = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = this.getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = this.getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = this.getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present and appends the uri when the
     * item allows sharing it, then wraps the result in listening_to. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". With no title only the uri is used, and a
     * null item wraps an empty string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas go only between parts present: album "B" and year "1999" alone give "(B,
                // 1999)", and the year alone gives "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    result = result + " (";
                    if (hasArtist) {
                        result = result + artist;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    result = result + ")";
                }
                if (item.shouldShareUri()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                String trackUri = item.uri;
                result = trackUri != null && trackUri.length() > 0 ? item.uri : "";
            }
        }
        return this.getString(R.string.listening_to, result);
    }

    /**
     * Handles the control bar: play, pause and stop go to the service as intents, previous and
     * next go to the service when its list is this one and otherwise only move this screen's
     * index, and the two indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The track to play is the playlist's current index, or 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    Audio262700.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pausePlayIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pausePlayIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistActive()) {
                    Intent cmd = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(cmd);
                } else if (this.playlist != null) {
                    // With the service on another list, previous and next only move the highlight
                    // here; nothing plays.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent cmd = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(cmd);
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                PlayMode state = this.getShuffleMode();
                if (state == PlayMode.SEQUENTIAL) {
                    this.applyShuffleMode(PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.applyShuffleMode(PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode state = this.getRepeatMode();
                // Each tap moves on one step: OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF.
                switch (state) {
                case OFF:
                    this.applyRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.applyRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.applyRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Replaces the refresh button with a progress view. Without the menu yet, it only records the
     * request, which onCreateOptionsMenu carries out.
     */
    private void startRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Puts the refresh button back and drops any deferred request.
     */
    void stopRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and the play or pause button from the service. The seek
     * bar is looked up again on every call, since onStop drops it. When the service's list is not
     * this one, the bar is only disabled.
     */
    void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The service's duration is the bar's range, so progress values share the unit
                    // of the positions.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set only after the view was dropped, by onStop or playTrack, so
                    // receiver updates are not overwritten here.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater; it stops rescheduling itself when playback
                    // ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on every call; only user drags seek, and only while the list is still
                // the service's one, while the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio262700.this.audioService != null) {
                            if (Audio262700.this.isPlaylistActive()) {
                                Audio262700.this.audioService.seekTo(progress);
                            }
                            Audio262700.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                this.setPlayPauseVisible(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * All three cache broadcasts come here. Only those carrying AUTOPLAY true play the track,
     * found by its uri; a uri not in this list gives -1 and is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with autoplay plays its track once the file is in the cache.
            if (Audio262700.this.playlist != null && intent.getBooleanExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false)) {
                int trackIndex = Audio262700.this.playlist.indexOfUri(intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI"));
                if (trackIndex >= 0) {
                    Audio262700.this.playTrack(trackIndex);
                }
            }
        }
    }

    /**
     * Mirrors service events on screen only while the service plays this screen's list; events for
     * any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio262700.this.isPlaylistActive()) {
                if ("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.STATE");
                    intent.getIntExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing shows the pause button and a zeroed time straight away and stops
                    // the pause blink.
                    case Preparing:
                        if (audioService != null) {
                            Audio262700.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio262700.this.setPlayPauseVisible(true);
                        if (Audio262700.this.blinkController != null && Audio262700.this.timeCurrentView != null) {
                            Audio262700.this.blinkController.stop();
                            Audio262700.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Audio262700.this.seekBar != null) {
                            Audio262700.this.seekBar.setProgress(0);
                        }
                        Audio262700.this.setCurrentTimeText("0:00");
                        break;
                    // Playing redraws fully, which also restarts the progress updater.
                    case Playing:
                        Audio262700.this.refreshPlaybackUi();
                        Audio262700.this.setPlayPauseVisible(true);
                        if (Audio262700.this.blinkController != null && Audio262700.this.timeCurrentView != null) {
                            Audio262700.this.blinkController.stop();
                            Audio262700.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The seek bar may have been dropped by onStop, so it is looked up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)Audio262700.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio262700.this.setCurrentTimeText("0:00");
                        Audio262700.this.setPlayPauseVisible(false);
                        if (Audio262700.this.blinkController != null && Audio262700.this.timeCurrentView != null) {
                            Audio262700.this.blinkController.stop();
                            Audio262700.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real title is blanked on stop; a no_track title is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audio262700.this.setTrackTitle("");
                            break;
                        }
                        break;
                    // Paused keeps the play button and starts blinking the elapsed time.
                    case Paused:
                        Audio262700.this.setPlayPauseVisible(false);
                        if (Audio262700.this.blinkController != null) {
                            Audio262700.this.blinkController.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Redraws rows after every state change, since rows show playback state.
                    RecyclerView.Adapter adapter = Audio262700.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // An absent extra gives position 0.
                        int seekPosition = intent.getIntExtra("com.velvevel.awing.campursarikoplo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        Audio262700.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.NOW_PLAYING_TEXT");
                    // Empty or absent text shows no_track; a title arriving while stopped is
                    // blanked unless the current text is no_track.
                    if (text == null || text.length() == 0) {
                        text = Audio262700.this.getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio262700.this.setTrackTitle(text);
                } else if ("com.velvevel.awing.campursarikoplo.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velvevel.awing.campursarikoplo.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title line; an absent message changes nothing.
                    String message = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio262700.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service's list is this
     * one.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPauseButton = playing && Audio262700.this.isPlaylistActive();
        if (Audio262700.this.playButton == null) {
            Audio262700.this.playButton = (ImageButton)Audio262700.this.findViewById(R.id.play);
        }
        if (Audio262700.this.playButton != null) {
            if (showPauseButton) {
                Audio262700.this.playButton.setVisibility(View.GONE);
            } else {
                Audio262700.this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (Audio262700.this.pauseButton == null) {
            Audio262700.this.pauseButton = (ImageButton)Audio262700.this.findViewById(R.id.pause);
        }
        if (Audio262700.this.pauseButton != null) {
            if (showPauseButton) {
                Audio262700.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Audio262700.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list, passing the age limit as is; the result comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.action.LOAD", null, this, Audio262700_PlaylistManager.class);
        loadIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", "Audio262700_playlist.json");
        loadIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.velvevel.awing.campursarikoplo.Audio262700.PlaylistManager.action.SAVE", null, this, Audio262700_PlaylistManager.class);
        saveIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME", "Audio262700_playlist.json");
        // Static handoff: the manager reads the list from this slot, so it is set before
        // startService.
        Audio262700_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by savePlaylistPosition. With needsRefresh set and a service bound, it plays track 0
     * when the service is stopped, or paused on a different list, and then resets the flag.
     */
    void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio262700);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Defaults to row 0 when no position was saved.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsRefresh && this.playlist != null && this.audioService != null) {
                boolean shouldPlay = false;
                boolean playlistIsSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    shouldPlay = true;
                } else if (this.audioService.isPaused() && !playlistIsSame) {
                    shouldPlay = true;
                }
                if (shouldPlay) {
                    this.playTrack(0);
                }
                this.needsRefresh = false;
            }
        }
    }

    /**
     * Off the main thread, reconciles the cache service's entries for each track with the files on
     * disk and the player's current state, returning whether anything changed. Cancellation is
     * checked at each track, so the cancel in onStop ends the loop early.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio262700 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Both preference values are read once for the whole pass.
                boolean keepCacheFile = CachePreferences.isKeepCacheFileEnabled();
                boolean queueEnabled = CachePreferences.isAutomaticDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    boolean downloaded = true;
                    // When the service holds another list, currentItem is AudioItem.empty(), and
                    // the playback marks below are skipped anyway because isCurrentPlaylist is
                    // false.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    for (int i=0; i<trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentTrack = track.isSameItem(currentItem);
                            // Tracks the cache service does not know are skipped for these checks.
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem item = this.activity.cacheService.getItem(uri);
                                if (item.downloaded) {
                                    // The downloaded flag stays set only when cache files are kept,
                                    // the URI is non-empty and the cache file exists; otherwise it
                                    // is cleared and the list marked changed.
                                    downloaded = (keepCacheFile && this.activity.cacheService != null && uri != null && uri.length() > 0 && new File(this.activity.cacheService.getPath(uri)).exists());
                                    if (!downloaded) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CACHE_STATE cacheState = item.state;
                                // Queued tracks start downloading when automatic download is on,
                                // except live streams and tracks that cannot be cached.
                                if (queueEnabled && cacheState == CACHE_STATE.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if (cacheState == CACHE_STATE.PLAYING || cacheState == CACHE_STATE.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the one
                                    // actually playing from this list is reset to STOPPED.
                                    if (!isCurrentPlaylist || !currentTrack) {
                                        this.activity.cacheService.setStatus(uri, CACHE_STATE.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked from the player itself: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // its mark as it is.
                            if (isCurrentPlaylist && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CACHE_STATE.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CACHE_STATE.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CACHE_STATE.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked.
                    int trackCount = this.activity.playlist.size();
                    for (int i=0; i<trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem item = this.activity.cacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean downloaded = (keepCacheFile && this.activity.cacheService != null && uri != null && uri.length() > 0 && new File(this.activity.cacheService.getPath(uri)).exists());
                                    if (!downloaded) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist == null || this.activity.cacheService == null) {
                changed = false;
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task, or one with no changes, leaves the list alone.
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon in the accent colour; SHUFFLE keeps the
     * current icon and tints it toolbarColor.
     */
    private void updateShuffleIcon(PlayMode playMode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playMode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.toolbarAccent, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.toolbarAccent, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both of those in toolbarColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView button = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
            case OFF:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(this.toolbarAccent, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(this.toolbarAccent, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use with empty
     * text, then its text is replaced for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Looks up the label once and keeps it; a layout without it makes this do nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; onStop does not drop this view, so the blink runnable
     * keeps using the same label.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is absent, so saved state and the stop handling see
     * the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
}

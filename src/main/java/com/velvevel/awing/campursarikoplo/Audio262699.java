/*
 * Drives an audio playlist screen. It lists the tracks in a RecyclerView and sends play, pause,
 * stop, skip and seek requests to a bound AudioService by starting it with action intents. It
 * mirrors the service's broadcasts in the seek bar, time labels, title and play/pause buttons. The
 * playlist is either built at once from resource arrays or requested from
 * Audio262699_PlaylistManager, whose LOAD, EXPAND and SAVE results come back as broadcasts and are
 * handed over through that manager's static current playlist. A bound AudioCacheService downloads,
 * deletes and tracks cached copies, reconciled by CacheSyncTask at most once per start after both
 * services connect. Services are bound and receivers registered in onStart and released in onStop,
 * and track details appear through dialogs 2 and 3.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the transport buttons, the track click listener for
 * the adapter's rows and the builder of each row's context menu, so PlaylistAdapter calls back
 * into onTrackClick and onCreateTrackContextMenu here.
 */
public class Audio262699 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuBuilder {
    /**
     * Turns playback-service broadcasts into control updates. Every action is ignored unless
     * isPlaylistActive reports that the service holds this activity's playlist, so broadcasts
     * about another playlist leave this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio262699.this.isPlaylistActive()) {
                if ("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED".equals(action)) {

                    // The state name must match a PlaybackState constant, because
                    // PlaybackState.valueOf below throws for any other name.
                    String state =
                            intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.STATE");

                    intent.getIntExtra(
                            "com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE",
                            0);

                    // Each state puts the controls into a fixed shape: Preparing and Stopped reset
                    // the position to 0:00, Playing restarts seek-bar polling, and Paused starts
                    // the blinking of the current time.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // The track is about to start, so the service's now-playing text becomes
                        // the title and the pause button shows in place of play.
                        case Preparing:
                            if (Audio262699.this.audioService != null) {
                                Audio262699.this.setTrackTitle(
                                        Audio262699.this.audioService.getNowPlayingText());
                            }
                            Audio262699.this.setPlayPauseVisible(true);
                            // The blinker is stopped first and the time view is then made visible,
                            // because the last blink tick may have left the view INVISIBLE.
                            if (Audio262699.this.blinkTimer != null
                                    && Audio262699.this.currentTimeView != null) {
                                Audio262699.this.blinkTimer.stop();
                                Audio262699.this.currentTimeView.setVisibility(
                                        View.VISIBLE);
                            }
                            if (Audio262699.this.seekBar != null) {
                                Audio262699.this.seekBar.setProgress(0);
                            }
                            Audio262699.this.setCurrentTime("0:00");
                            break;

                        case Playing:
                            // updateSeekBar reloads the duration and position from the service
                            // and, while it is playing, starts the one-second progressUpdater
                            // chain.
                            Audio262699.this.updateSeekBar();
                            Audio262699.this.setPlayPauseVisible(true);
                            if (Audio262699.this.blinkTimer != null
                                    && Audio262699.this.currentTimeView != null) {
                                Audio262699.this.blinkTimer.stop();
                                Audio262699.this.currentTimeView.setVisibility(
                                        View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Passing false shows the play button and hides pause, whatever the
                            // playlist state.
                            Audio262699.this.setPlayPauseVisible(false);
                            if (Audio262699.this.blinkTimer != null) {
                                Audio262699.this.blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // onStop nulls seekBar, so a Stopped broadcast arriving before the
                            // next updateSeekBar looks the view up again here.
                            if (Audio262699.this.seekBar == null) {
                                Audio262699.this.seekBar =
                                        (SeekBar)Audio262699.this.findViewById(
                                                R.id.seekbar);
                            }
                            if (Audio262699.this.seekBar != null) {
                                Audio262699.this.seekBar.setProgress(0);
                            }
                            Audio262699.this.setCurrentTime("0:00");
                            Audio262699.this.setPlayPauseVisible(false);
                            if (Audio262699.this.blinkTimer != null
                                    && Audio262699.this.currentTimeView != null) {
                                Audio262699.this.blinkTimer.stop();
                                Audio262699.this.currentTimeView.setVisibility(
                                        View.VISIBLE);
                            }
                            // The title is cleared after a stop, except when it already shows the
                            // no_track text, which then stays on screen.
                            if (Audio262699.this.statusText != null
                                    && !Audio262699.this.statusText.equals(
                                    Audio262699.this.getString(
                                            R.string.no_track))) {
                                Audio262699.this.setTrackTitle("");
                            }
                            break;
                    }

                    // The rows are redrawn so that their playing or paused marks follow the new
                    // state.
                    RecyclerView.Adapter adapter =
                            Audio262699.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED".equals(
                        action)) {

                    if (Audio262699.this.seekBar != null) {

                        // The position is in the same units as the bar's maximum, which
                        // updateSeekBar sets from the service's getDuration, so it can go straight
                        // into setProgress and TimeFormatter.
                        int position = intent.getIntExtra(
                                "com.velvevel.awing.campursarikoplo.extra.SEEK_POSITION", 0);
                        Audio262699.this.seekBar.setProgress(position);
                        Audio262699.this.setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {

                    String nowPlayingText =
                            intent.getStringExtra(
                                    "com.velvevel.awing.campursarikoplo.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text is shown as no_track. When the service is stopped,
                    // any other text is replaced by an empty title, the same result as the Stopped
                    // case above, unless the title already reads no_track.
                    if (nowPlayingText == null
                            || nowPlayingText.length() == 0) {
                        nowPlayingText =
                                Audio262699.this.getString(R.string.no_track);
                    } else if (Audio262699.this.audioService != null
                            && Audio262699.this.audioService.getState()
                            == AudioService.PlaybackState.Stopped
                            && Audio262699.this.statusText != null
                            && !Audio262699.this.statusText.equals(
                            Audio262699.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio262699.this.setTrackTitle(nowPlayingText);

                } else if ("com.velvevel.awing.campursarikoplo.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.velvevel.awing.campursarikoplo.broadcast.ERROR".equals(action)) {

                    String errorMessage =
                            intent.getStringExtra(
                                    "com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE");

                    // Only a present message replaces the title. A broadcast without the extra
                    // leaves the current title in place.
                    if (errorMessage != null) {
                        Audio262699.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED and ALREADY_IN_CACHE
     * actions. The action itself is not checked, so any of them carrying AUTOPLAY true can start
     * the track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A download started with autoplay plays its track once the file is in the cache.
            if (Audio262699.this.playlist != null
                    && intent.getBooleanExtra(
                    "com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false)) {
                // Only a non-negative index starts playback. A uri that indexOfUri does not place
                // in the current playlist leaves everything unchanged.
                int position = Audio262699.this.playlist.indexOfUri(
                        intent.getStringExtra(
                                "com.velvevel.awing.campursarikoplo.extra.FROM_URI"));
                if (position >= 0) {
                    // In download mode playTrackAt checks the cache again; once
                    // isCacheFileAvailable finds the file, the download branch is skipped and the
                    // track goes to AudioService.
                    Audio262699.this.playTrackAt(position);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop, so it only receives them while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.velvevel.awing.campursarikoplo.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio262699_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {


                // Decided before this.playlist is replaced. The flag is true when the service has
                // no playlist or holds the activity's old one, so the service is moved to the
                // loaded playlist only when it was playing ours or nothing. It stays false without
                // a service.
                boolean synchronizePlaylists = false;
                if (Audio262699.this.audioService != null) {
                    Playlist servicePlaylist =
                            Audio262699.this.audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        synchronizePlaylists = true;
                    } else {
                        synchronizePlaylists =
                                servicePlaylist.isSamePlaylist(
                                        Audio262699.this.playlist);
                    }
                }

                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current shuffle and repeat settings in place of whatever it
                // carried.
                Playlist.RepeatMode repeatMode = Audio262699.this.getRepeatMode();
                Playlist.PlayMode playMode = Audio262699.this.getShuffleMode();

                // The manager hands its result over through its static current playlist rather
                // than through the broadcast's extras. A null there leaves the activity's playlist
                // unchanged.
                Playlist currentPlaylist =
                        Audio262699_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio262699.this.playlist = currentPlaylist;
                    Audio262699.this.playlist.repeatMode = repeatMode;
                    Audio262699.this.playlist.playMode = playMode;

                    // applyPlaylist first carries the service's current track over to the new
                    // playlist. bindPlaylistAdapter then shows the rows, and resumeTrackInfo
                    // reopens a track-info lookup that waited for this playlist.
                    Audio262699.this.applyPlaylist(Audio262699.this.playlist);
                    Audio262699.this.bindPlaylistAdapter();
                    Audio262699.this.resumeTrackInfo();
                    Audio262699.this.updateShuffleIcon(Audio262699.this.getShuffleMode());
                    Audio262699.this.updateRepeatIcon(Audio262699.this.getRepeatMode());

                    // The loaded playlist, with the modes just set on it, is sent back to the
                    // manager to be saved.
                    Audio262699.this.savePlaylist();

                    // synchronizePlaylists is only true when audioService was non-null above, so
                    // the dereference below has a service.
                    if (synchronizePlaylists) {
                        Audio262699.this.audioService.setPlaylist(Audio262699.this.playlist);
                        Audio262699.this.audioService.startPosition = 0;
                    }

                    Audio262699.this.updateSeekBar();

                    if (Audio262699.this.audioService != null) {
                        // A fresh adapter and seek bar do not know that the active track is
                        // paused, so the time label's blinking is restarted here.
                        if (Audio262699.this.isPlaylistActive()) {
                            if (Audio262699.this.audioService.getState()
                                    == AudioService.PlaybackState.Paused) {
                                if (Audio262699.this.blinkTimer != null) {
                                    Audio262699.this.blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {

                // When the manager reports that no playlist was loaded, an expand request builds
                // it from the resource arrays instead.
                Audio262699.this.expandPlaylist();

            } else if ("com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {

                // Same steps as PLAYLIST_LOADED but without savePlaylist, because the EXPAND
                // request carries SAVE_AFTER_EXPANDING true.
                boolean synchronizePlaylists = false;

                if (Audio262699.this.audioService != null) {
                    Playlist servicePlaylist =
                            Audio262699.this.audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        synchronizePlaylists = true;
                    } else {
                        synchronizePlaylists =
                                servicePlaylist.isSamePlaylist(
                                        Audio262699.this.playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = Audio262699.this.getRepeatMode();
                Playlist.PlayMode playMode = Audio262699.this.getShuffleMode();

                Playlist currentPlaylist =
                        Audio262699_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio262699.this.playlist = currentPlaylist;
                    Audio262699.this.playlist.repeatMode = repeatMode;
                    Audio262699.this.playlist.playMode = playMode;
                    Audio262699.this.applyPlaylist(Audio262699.this.playlist);
                    Audio262699.this.bindPlaylistAdapter();
                    Audio262699.this.resumeTrackInfo();
                    Audio262699.this.updateShuffleIcon(Audio262699.this.getShuffleMode());
                    Audio262699.this.updateRepeatIcon(Audio262699.this.getRepeatMode());

                    if (synchronizePlaylists) {
                        Audio262699.this.audioService.setPlaylist(Audio262699.this.playlist);
                        Audio262699.this.audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist is stopped whether or not a playlist came
                // back.
                Audio262699.this.stopRefreshSpinner();

            } else if ("com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {

            } else if ("com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING changes anything here: it stops the refresh spinner.
                // PlaylistStatus.valueOf requires the extra to name one of that enum's constants.
                String status =
                        intent.getStringExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio262699.this.stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    private static boolean firstLaunch = true;

    /**
     * Checks that the parent activity is reachable.
     */
    private static AndromoActivity.ParentHelper parentChecker =
            new AndromoActivity.ParentHelper();
    /**
     * The vibrant swatch colour from onToolbarSwatchReady, painted as the music controls'
     * background.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        // The parent check is delegated to the shared ParentHelper with the "material" key.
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

    /**
     * Gets the class names of the parent activities.
     * @return String[]
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns a String representing the activity type for analytics.
     * @return String
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns a String representing the activity's title for analytics.
     * @return String
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio262699_activity_title);
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     * @param savedInstanceState The previously saved state, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the super call sets the content view, the controls stub is inflated,
        // the buttons are found and wired, and then saved state is restored before the playlist is
        // loaded or built.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio262699_activity_title);

        // The controls are inflated before the button lookups below, since findViewById only finds
        // them after inflation.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            // A null root hides the stub, so the layout keeps no empty space for the controls.
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields that setPlayPauseVisible reuses, and the null checks
        // let the lookup repeat there if it fails here.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view is required by the layout. It is used without a null check here and in
        // several receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The rows' content does not change the RecyclerView's own size, which lets adapter
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name id yet. The share fallbacks use the id to look up the app name.
        if (this.appNameId == -1) {
            this.appNameId = AppNameHelper.getAppNameId(this);
        }

        // True when a track-info lookup was running at save time. It forces a zero age limit on
        // the playlist load below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // The value stored under this key is lastInfoUrl, which hasNewTrack compares to decide
            // whether a stream needs a new query.
            this.lastInfoUrl =
                    savedInstanceState.getString("LastBad7Html");
            this.pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title text is shown at once, before any service broadcast arrives.
            this.statusText =
                    savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            this.refreshAvailable =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every create. Only onServiceConnected and bindPlaylistAdapter read it, and both
        // clear it once they have played the first track.
        this.awaitingPlaylist = false;
        // When the manager is idle, the playlist source is chosen now. While it is still loading
        // or expanding, only the refresh state is restored and the result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio262699_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is decided from the track types and files arrays together, and it
            // decides between the manager's LOAD path and the direct build below.
            this.playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio262699_track_types,
                            R.array.Audio262699_track_files);

            if (this.playlistExpandable) {
                this.refreshAvailable = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. With the info dialog open or a
                // lookup pending, 0 is passed instead.
                long maxAgeMs = 24L * 60L * 60L * 1000L;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMs = 0L;
                }

                this.loadPlaylist(maxAgeMs);
            } else {

                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays, with no manager round trip.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The two parts join to the same id string that expandPlaylist uses, so both paths
                // name the playlist the same way.
                builder.id =
                        "Audio262699/"
                                + "playlist_744466_617121_262699";
                builder = builder.addTracks(
                        this,
                        R.array.Audio262699_track_files,
                        R.array.Audio262699_track_titles,
                        R.array.Audio262699_track_descriptions,
                        R.array.Audio262699_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();

                this.bindPlaylistAdapter();
            }

        } else {
            // Only a fresh start recomputes these flags. After a rotation the restored values
            // stay.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio262699_track_types,
                                R.array.Audio262699_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            // The spinner is restored while the manager is still expanding, and PLAYLIST_EXPANDED
            // or ERROR_EXPANDING stops it.
            if (Audio262699_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at create time is kept in lastRotation.
            this.lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme derive the colour from the toolbar theme attribute.
        this.applyToolbarTheme(-1);

    }

    /**
     * Tints the music controls. A toolbarTheme of -1 means the text colour is read from the
     * toolbar theme, and any other value is used as themeColor directly. accentColor starts as
     * themeColor and is replaced by the theme's accent when the attribute resolves. Play, pause,
     * prev, next and both time labels take themeColor, while the shuffle and repeat indicators
     * take accentColor.
     */
    private void applyToolbarTheme(int toolbarTheme) {
        // Set themeColor
        if (toolbarTheme == -1) {
            // Get theme
            int toolbarThemeAttr =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A zero resource id means the attribute did not resolve, and themeColor keeps its
            // previous value.
            if (toolbarThemeAttr != 0) {
                Context themeContext = ThemeUtils.wrapTheme(this, toolbarThemeAttr);
                this.themeColor = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            this.themeColor = toolbarTheme;
        }

        // Set accentColor
        this.accentColor = this.themeColor;
        // The attribute is looked up again for the accent, even when a colour was passed in, so
        // the accent follows the theme in both cases.
        int toolbarThemeAttr =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context themeContext = ThemeUtils.wrapTheme(this, toolbarThemeAttr);
            this.accentColor = ThemeUtils.getAccentColor(themeContext, this.themeColor);
        }

        // play
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // pause
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // track_title
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        // time_current
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        // prev
        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // next
        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        // indicator_shuffle
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // indicator_repeat
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // time_total
        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int themeColor) {

        // -1 means no vibrant colour was found, and the controls keep their current background.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The swatch's theme colour goes straight through, so a -1 here makes applyToolbarTheme
        // read the theme instead.
        this.applyToolbarTheme(themeColor);
    }

    /**
     * Builds the analytics event key.
     */
    private static String buildEventKey() {
        // Builds "audio_event" from the lower-cased activity type.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. Together they keep onStart from binding twice, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Stays -1 until onCreate looks the id up. The share fallbacks pass it to
     * AppNameHelper.getAppName.
     */
    int appNameId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The sound type being set (1 ringtone, 2 notification, 3 alarm) and its track index. They are
     * kept across the permission dialogs and the settings screen, and -1 in both means no request
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    /**
     * DOWNLOAD makes playTrackAt fetch a track into the cache before playing it. It is refreshed
     * from preferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed default play mode takes effect when the user comes
        // back.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent is both the bind intent and a marker of the request. The guard lets
        // only one bind be outstanding.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent serviceIntent =
                    new Intent(
                            "com.velvevel.awing.campursarikoplo.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            serviceIntent.putExtra(
                    "com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE",
                    0);
            this.bindService(
                    serviceIntent,
                    this.audioConnection,
                    BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, paired with the unconditional
        // unbind in onStop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and nulls the fields, so one start registers each once.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter(
                            "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, intentFilter);
        }

        // If the service has not connected yet, the bar stays disabled here. onServiceConnected
        // calls updateSeekBar again.
        this.updateSeekBar();
    }

    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, chosen by the manager's last status:
        // EXPANDED expands again and SAVED reloads the saved file.
        if (this.playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Audio262699_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                this.expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {

                // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, the same one-day age limit onCreate
                // uses.
                long maxAgeMs = 1L * 24L * 60L * 60L * 1000L;
                this.loadPlaylist(maxAgeMs);
            }
        }
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the system is about to start resuming another activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll row, playback state and current index while the activity can still
        // read its layout manager.
        this.savePosition();

        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it stays true only
        // during a configuration change.
        this.retainingInstance = false;
    }

    /**
     * Called when this activity is going into the background.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when this activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No SAVE is sent while the manager is already saving or expanding. An expansion saves by
        // itself through SAVE_AFTER_EXPANDING.
        if (this.playlistExpandable) {
            if (!Audio262699_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // cancel(true) interrupts the sync, whose loops stop at the next isCancelled check.
        // Nulling the field lets startCacheSync run a new sync after the next start.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds when the connection was made or is still pending, then clears both flags so
        // onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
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

        // cacheBound is cleared by hand because unbinding does not deliver onServiceDisconnected.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // The cached views are dropped. setTrackTitle and updateSeekBar look them up again on next
        // use.
        this.titleView = null;
        this.seekBar = null;

        // Also clears refreshPending, so a restarted activity does not bring back a stale spinner.
        this.stopRefreshSpinner();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled and pendingItem is cleared, so no track-info dialog is
        // restored from this instance.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;

        // Drops the service reference, which the receivers and handlers check before every use.
        this.audioService = null;
    }

    /**
     * Called when the activity is going to be destroyed during
     * a configuration change.
     * @return Object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the per-instance state of the activity.
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is running. onCreate reads it back as trackInfoPending.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", lastInfoUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the info dialog is up, and onPrepareDialog scrolls
        // back to it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                        "TrackInfoScrollY",
                        this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString(
                "TrackInfoDescription",
                this.trackDescription);

        // A spinner requested before the menu existed is kept across the restart, and
        // onCreateOptionsMenu shows it.
        outState.putBoolean(
                "StartProgressWhenActionReady",
                this.refreshPending);
        outState.putBoolean(
                "NeedRefreshAction",
                this.refreshAvailable);

        outState.putBoolean(
                "PlaylistIsExpandable",
                this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Called after onStart() when the activity is being re-initialized
     * from a previously saved state.
     * @param savedInstanceState the activity's previously saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist with
     * the fixed id, current modes and owner class is placed as the manager's current playlist, the
     * EXPAND request carries the array ids and file name, and the spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio262699_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id =
                "Audio262699/playlist_744466_617121_262699";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // The playlist is placed in the manager's static slot before startService, so the slot
        // already holds it when the request is sent.
        Audio262699_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra(
                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio262699_track_files);
        serviceIntent.putExtra(
                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio262699_track_titles);
        serviceIntent.putExtra(
                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio262699_track_descriptions);
        serviceIntent.putExtra(
                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio262699_track_types);
        serviceIntent.putExtra(
                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                "Audio262699_playlist.json");
        // Because of this flag, the PLAYLIST_EXPANDED branch does not call savePlaylist itself.
        serviceIntent.putExtra(
                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(serviceIntent);

        this.startRefreshSpinner();
    }

    /**
     * Receives the AudioService instance through ServiceBinder and reconciles its playlist with
     * the activity's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                final ComponentName className,
                final IBinder binder) {

            // The binder carries a reference to the service instance, which is read and cast here.
            Audio262699.this.audioService =
                    (AudioService) ((ServiceBinder)binder).serviceRef.get();
            Audio262699.this.serviceBound = true;

            Audio262699.this.updateSeekBar();

            // A service already paused starts the time label's blinking right away.
            if (Audio262699.this.audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                if (Audio262699.this.blinkTimer != null) {
                    Audio262699.this.blinkTimer.start();
                }
            }

            if (Audio262699.this.playlist != null
                    && Audio262699.this.audioService != null) {

                Playlist servicePlaylist =
                        Audio262699.this.audioService.getPlaylist();

                // A service with no tracks is given ours, without auto start. One holding the same
                // playlist is adopted, so index and order match. One holding a different playlist
                // is left alone.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {

                    Audio262699.this.audioService.setPlaylist(
                            Audio262699.this.playlist);
                    Audio262699.this.audioService.startPosition = 0;
                    Audio262699.this.audioService.setAutoStart(false);

                } else if (!Audio262699.this.playlist.isSamePlaylist(servicePlaylist)) {

                } else {

                    // The service's instance is used from now on, so the activity and the service
                    // share one playlist object and the adapter is pointed at it.
                    Audio262699.this.playlist = servicePlaylist;
                    Audio262699.this.audioService.startPosition = 0;
                    Audio262699.this.audioService.setAutoStart(false);

                    final PlaylistAdapter adapter =
                            (PlaylistAdapter)Audio262699.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(Audio262699.this.playlist);
                    }
                }

                // A first-track play that waited for the connection runs here, and the flag is
                // then cleared.
                if (Audio262699.this.awaitingPlaylist) {
                    Audio262699.this.playTrackAt(0);
                    Audio262699.this.awaitingPlaylist = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            // Also called when the cache connects. It runs only once both are bound, so whichever
            // connection arrives second starts the sync.
            Audio262699.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            Audio262699.this.serviceBound = false;
        }
    };

    /**
     * A negative position from the adapter is ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            Audio262699.this.playTrackAt(position);

            Audio262699.buildEventKey();
            Audio262699.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects a track and asks the service to play it. In download mode an uncached track is
     * fetched first.
     */
    private void playTrackAt(int position) {

        if (this.playlist != null) {
            // The index is set before the adapter lookup, so the playlist marks the track current
            // even when nothing plays.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)Audio262699.this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        // In download mode a track with no cache file yet is downloaded first, and the cache
        // receiver plays it once it is there.
        if (item != null && this.playerType == PlayerType.DOWNLOAD && this.cacheBound
                && item.isCacheable() && !item.type.isLiveStream()
                && !this.isCacheFileAvailable(item.uri)) {
            // The same arguments as the "download and play" context item, case 11. "Download only"
            // passes false twice.
            this.cacheService.download(item.uri, false, true);
            return;
        }
        if (item != null && this.audioService != null) {
            // The service gets this playlist on every play, with start position 0 and no auto
            // start. The track itself is chosen by the TRACK_INDEX extra.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);

            // Playback starts through an intent with the service's own play action and class, not
            // through a method call.
            Intent serviceIntent =
                    new Intent(
                            this.audioService.getPlayAction(),
                            null,
                            Audio262699.this,
                            this.audioService.getClass());
            serviceIntent.putExtra(
                    "com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX",
                    position);
            this.startService(serviceIntent);

            // A null titleView makes the next updateSeekBar call set the title from the service's
            // now-playing text.
            this.titleView = null;

            // When no binding exists, the same intent binds the service, and onServiceConnected
            // later refreshes the bar. Otherwise the bar refreshes now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(
                        serviceIntent,
                        this.audioConnection,
                        BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }

        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then stores it in
     * preferences, where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        // Store the repeat mode in app preferences
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.velvevel.awing.campursarikoplo.AudioActivity",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        // The menu passes null, which suppresses the toast. The indicator button passes text.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a play mode to the activity playlist and the service playlist, redraws the indicator
     * and stores the mode in preferences.
     */
    private void setShuffleMode(Playlist.PlayMode playMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                // Shuffling happens only when switching to SHUFFLE. Switching to SEQUENTIAL just
                // sets the mode.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                // Shuffling the service playlist is skipped when hasSameOrder reports that it
                // shares a queue with the activity playlist. That queue was already shuffled
                // above.
                boolean sharedQueue = false;
                if (this.playlist != null) {
                    sharedQueue = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sharedQueue) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon reflects the requested mode even when neither playlist exists.
        updateShuffleIcon(playMode);

        // Store the playlist mode in app preferences
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.velvevel.awing.campursarikoplo.AudioActivity",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. Since getString is given a default,
     * the fallbacks below run only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Load the repeat mode from app preferences
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.velvevel.awing.campursarikoplo.AudioActivity",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatModeName =
                    sharedPreferences.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored name that is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // Falls back to the playlist's mode, then the service's, then OFF.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the play mode under PLAYLIST_MODE, with SEQUENTIAL as the
     * default.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode playMode = null;

        // Load the playlist mode from app preferences
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.velvevel.awing.campursarikoplo.AudioActivity",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String playModeName =
                    sharedPreferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlayMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that is not a PlayMode constant.
            playMode = Playlist.PlayMode.valueOf(playModeName);
        }

        // Falls back to the playlist, then the service, then SEQUENTIAL.
        if (playMode == null) {
            if (this.playlist != null) {
                playMode = this.playlist.playMode;
            } else if (this.audioService != null) {
                playMode = this.audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Stores the first completely visible row, which bindPlaylistAdapter scrolls back to, in the
     * activity's private preferences.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int position =
                    this.layoutManager
                            .findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as in an empty list, so the scroll target
            // falls back to the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // The playback state and current index are stored only when a playlist
                        // exists. listIndex is stored in every case.
                        editor.putString(
                                "playerState",
                                this.playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, then removes share or refresh when they are disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon.
        if (this.menuShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for the spinner methods. A spinner requested before the menu
        // existed, recorded in refreshPending, is started now.
        if (this.refreshAvailable) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.refreshPending) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        MenuItem subMenuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayMode playMode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int idMenuToCheck =
                        (playMode == Playlist.PlayMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(idMenuToCheck);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Starts at the "off" entry, so a mode outside the three cases still checks
                // something.
                int idMenuToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        idMenuToCheck = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        idMenuToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idMenuToCheck = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = subMenu.findItem(idMenuToCheck);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. Any other item, and those that set isItemSelected
     * false, also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemSelected = true;
        int id = item.getItemId();
        switch (id) {
            // Only shows a toast. No scrolling to the current track happens.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll row is saved first, so bindPlaylistAdapter restores it when the
                // expanded playlist arrives.
                this.savePosition();
                this.expandPlaylist();

                Audio262699.buildEventKey();
                Audio262699.this.getActivityTitleForAnalytics();

                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(
                        Playlist.PlayMode.SHUFFLE,
                        null);
                // Setting false lets the selection also reach the superclass handler.
                isItemSelected = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(
                        Playlist.PlayMode.SEQUENTIAL,
                        null);
                isItemSelected = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries need a playlist. Without one the selection passes to the
                // superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                } else {
                    isItemSelected = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                } else {
                    isItemSelected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                } else {
                    isItemSelected = false;
                }
                break;

            case R.id.share:
                String shareText = "";

                // A service with a track shares its now-playing text wrapped in listening_to, with
                // the uri appended when shouldShareUri allows. For a now-playing text "Song A" and
                // a shared uri, the text is the formatted listening_to string, a space and the
                // uri.
                if (Audio262699.this.audioService != null
                        && Audio262699.this.audioService.hasTrack()) {
                    String audioText =
                            Audio262699.this.audioService.getNowPlayingText();
                    if (audioText != null && audioText.length() > 0) {
                        // The no_track text is not shared as a title.
                        if (audioText.equals(
                                this.getString(R.string.no_track))) {
                            audioText = "";
                        } else {
                            audioText =
                                    Audio262699.this.getString(
                                            R.string.listening_to,
                                            audioText);
                        }
                        shareText = audioText;
                    }

                    final AudioItem currentItem =
                            Audio262699.this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (Audio262699.this.playlist != null) {
                    // -1 means no current track, and the text stays empty for the fallback below.
                    final int index = Audio262699.this.playlist.getCurrentIndex();
                    if (index != -1) {
                        final AudioItem currentItem =
                                Audio262699.this.playlist.getCurrentItem();
                        shareText = Audio262699.this.buildShareText(currentItem);
                    }
                }

                // Nothing to share falls back to the listening-to text with the app name for
                // appNameId.
                if (shareText.length() == 0) {
                    shareText =
                            Audio262699.this.getString(
                                    R.string.listening_to,
                                    AppNameHelper.getAppName(this, Audio262699.this.appNameId));
                }

                // The text goes out through the system share chooser as plain text.
                Intent doShareIntent = new Intent(Intent.ACTION_SEND);
                doShareIntent.setType("text/plain");
                doShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                Audio262699.this.startActivity(doShareIntent);
                break;

            // Stopping goes through an intent with the service's stop action.
            case R.id.stop:
                if (Audio262699.this.audioService != null) {
                    Intent serviceIntent =
                            new Intent(
                                    Audio262699.this.audioService.getStopAction(),
                                    null,
                                    Audio262699.this,
                                    Audio262699.this.audioService.getClass());
                    Audio262699.this.startService(serviceIntent);
                }
                break;

            default:
                isItemSelected = false;
                break;
        }
        return isItemSelected || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and isSamePlaylist matches them. Most
     * controls use it to decide whether the service is playing this list.
     */
    private boolean isPlaylistActive() {
        boolean isActive = false;
        if (this.audioService != null && this.playlist != null) {
            isActive =
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return isActive;
    }

    /**
     * Each entry's group id names the action and its item id carries the track index.
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(trackIndex)) {
                AudioItem item = this.playlist.getItem(trackIndex);
                if (item != null) {
                    // The item's title heads the menu. A null item gets the generic title and no
                    // info entry.
                    menu.setHeaderTitle(item.title);
                    // track info
                    menu.add(
                            6,
                            trackIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with a phone type.
                if (this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(
                            1,
                            trackIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(
                            2,
                            trackIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(
                            3,
                            trackIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(
                            4,
                            trackIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_share);
                }
                // The cache actions, groups 11 to 19 in the order of their titles
                if (item != null && item.isCacheable()) {
                    final String[] cacheActions = getResources().getStringArray(R.array.audio_context_menu_cache_actions);
                    // Each title gets its own group in order, so an array of three titles yields
                    // groups 11, 12 and 13.
                    for (int i = 0; i < cacheActions.length; i++) {
                        menu.add(11 + i, trackIndex, Menu.NONE, cacheActions[i]);
                    }
                }
            }
        }
    }

    /**
     * Handles a selection in a track's context menu.
     * @return boolean Whether the menu item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index passed to menu.add. An id of -1 goes straight to the
        // superclass.
        boolean result = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            result = true;

            switch (item.getGroupId()) {
                // Cases 1 to 3 need write-settings access first. With it, the storage permission
                // step runs next. Without it, the settings dialog leads to onActivityResult 50,
                // which resumes the request.
                case 1: // ringtone
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            this.requestStoragePermission(
                                    1,
                                    trackIndex);
                        } else {
                            this.requestSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            this.requestStoragePermission(
                                    2,
                                    trackIndex);
                        } else {
                            this.requestSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            this.requestStoragePermission(
                                    3,
                                    trackIndex);
                        } else {
                            this.requestSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Shares one track's text built by buildShareText, or shows a toast when there is
                // no playlist or item.
                case 4: // share
                    if (this.shareEnabled) {
                        Intent doShareIntent = null;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = this.buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText =
                                            this.getString(
                                                    R.string.listening_to,
                                                    AppNameHelper.getAppName(this, this.appNameId));
                                }

                                doShareIntent = new Intent(Intent.ACTION_SEND);
                                doShareIntent.setType("text/plain");
                                doShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (doShareIntent != null) {
                            this.startActivity(doShareIntent);
                        }
                    }
                    break;

                // Records the item and opens progress dialog 3, whose onPrepareDialog starts the
                // lookup for pendingItem.
                case 6: // track info
                    if (this.playlist != null) {
                        final AudioItem trackInfoItem = this.playlist.getItem(trackIndex);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            this.pendingItem = trackInfoItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                // With the cache service bound, the download is requested directly. Otherwise the
                // service is started with a DOWNLOAD intent carrying the AUTOPLAY key that
                // AudioCacheServiceReceiver reads.
                case 11: // download and play
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable()) {

                            // Live streams are not downloaded.
                            if (!audioItem.type.isLiveStream()) {

                                if (this.cacheService != null) {
                                    this.cacheService.download(
                                            audioItem.uri,
                                            false,
                                            true);

                                } else {
                                    Intent intent =
                                            new Intent(
                                                    "com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.velvevel.awing.campursarikoplo.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.velvevel.awing.campursarikoplo.extra.AUTOPLAY",
                                            true);
                                    this.startService(intent);
                                }

                                buildEventKey();
                                getActivityTitleForAnalytics();

                            }
                        }
                    }
                    break;

                // The same paths as case 11, but AUTOPLAY false, so the track is only stored.
                case 12: // download only
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable()) {

                            if (!audioItem.type.isLiveStream()) {

                                if (this.cacheService != null) {
                                    this.cacheService.download(
                                            audioItem.uri,
                                            false, false);

                                } else {
                                    Intent intent =
                                            new Intent(
                                                    "com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.velvevel.awing.campursarikoplo.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.velvevel.awing.campursarikoplo.extra.AUTOPLAY",
                                            false);
                                    this.startService(intent);
                                }

                            }
                        }
                    }
                    break;

                // Deleting does not check isCacheable, so any existing item's uri is sent.
                case 19: // delete cached track
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);

                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.velvevel.awing.campursarikoplo.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.velvevel.awing.campursarikoplo.extra.FROM_URI",
                                        audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. Without it nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Cases 14 and 15 both play the track, as a row tap does.
                case 14:
                    this.playTrackAt(trackIndex);

                    Audio262699.buildEventKey();
                    Audio262699.this.getActivityTitleForAnalytics();
                    break;

                case 15:
                    this.playTrackAt(trackIndex);

                    Audio262699.buildEventKey();
                    Audio262699.this.getActivityTitleForAnalytics();
                    break;

                // Pauses only when the track is the current one in the active playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.isPlaylistActive() && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);

                        Intent serviceIntent =
                                new Intent(
                                        this.audioService.getPauseAction(),
                                        null,
                                        this,
                                        this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;

                // Stops only under the same condition as pause.
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.isPlaylistActive() && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoStart(false);

                        Intent serviceIntent =
                                new Intent(
                                        this.audioService.getStopAction(),
                                        null,
                                        this,
                                        this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;

                // Rewinds the track. The current track in the active playlist seeks to 0 and its
                // cache progress is reset. Any other track only has its cache progress reset, when
                // the cache is bound.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingOrPaused = false;
                        if (this.isPlaylistActive() && this.playlist.isCurrentIndex(trackIndex)) {
                            playingOrPaused = true;
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);

                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setProgress(
                                        this.playlist.getUri(trackIndex),
                                        0);
                            }

                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(
                                    this.playlist.getUri(trackIndex),
                                    0);
                            playingOrPaused = true;
                        }

                        // Rows are redrawn only when something was reset.
                        if (playingOrPaused) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Records the pending request, then sets the sound at once when storage is already granted.
     * Otherwise it explains first when the system asks for it, or requests directly. The result
     * comes back in onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it.
                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio262699.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Permission is already there, so the sound is set now and the pending request
            // cleared.
            switch (requestCode) {
                case 1:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setSystemSound(
                            trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or outside
     * taps go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener okClickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm. The pending fields are cleared after
     * every result, handled or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              String[] permissions,
                                              int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(
                            this.pendingRequestExtra,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(
                            this.pendingRequestExtra,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(
                            this.pendingRequestExtra,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after the switch, so a granted result uses the pending index before it is reset.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this package. Returning from it
     * lands in onActivityResult with code 50.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.velvevel.awing.campursarikoplo"));
                                Audio262699.this.startActivityForResult(
                                        intent,
                                        50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
    }

    /**
     * From API 23 the system decides. Earlier versions report true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);

        } else {
            return true;
        }
    }

    /**
     * Called when a lookup finishes, possibly off the main thread. The task and pending item are
     * cleared at once, and the UI work is posted to the handler created with the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {

        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // close the "getting track info" dialog
                    Audio262699.this.removeDialog(3);

                    // A null or empty result shows only the item's title and no stream status. The
                    // comparison is by reference with StreamInfo.empty().
                    if (result == null || result == StreamInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {

                        String newLineChars =
                                System.getProperty("line.separator");

                        // A title "Station" and song "Live Set" become "Station", a blank line,
                        // then "Live Set".
                        if (result.getSongTitle().length() > 0) {
                            trackTitle =
                                    item.title + newLineChars + newLineChars + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Any nonzero status counts as online.
                        String onlineStatus =
                                (result.status != 0)
                                        ? Audio262699.this.getString(
                                        R.string.metadata_status_online)
                                        : Audio262699.this.getString(
                                        R.string.metadata_status_offline);
                        // The stream block lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackShoutcast =
                                onlineStatus + newLineChars
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newLineChars
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners) + newLineChars
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        result.maxListeners) + newLineChars
                                        + getString(
                                        R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // Marks the dialog as showing before it opens, so a rotation saves and
                    // restores it.
                    showingTrackInfo = true;
                    showDialog(2);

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
        if (this.infoWaitsForPlaylist) {
            this.infoWaitsForPlaylist = false;
            // Removing before showing makes onCreateDialog and onPrepareDialog run again, which
            // restarts the lookup now that the playlist supplies the folder.
            this.removeDialog(3);
            this.showDialog(3);
        }
    }

    /**
     * False for a null uri, and also for the uri last recorded in lastInfoUrl.
     */
    private boolean hasNewTrack(String uri) {
        return (uri != null) && !uri.equals(lastInfoUrl);
    }

    /**
     * Creates the dialog with the given id: 2 shows the track info,
     * 3 shows progress while the track info is loaded.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept for onPrepareDialog and for saving the scroll offset.
                this.trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Closing clears the flag, so the dialog is not
                                                // reopened after a restart.
                                                Audio262699.this.showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                Audio262699.this.showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;

            case 3:
                // An indeterminate spinner with the "getting track info" message, shown while a
                // lookup runs.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running lookup. The dialog is only
                // removed here when a lookup was actually running. A lookup waiting for the
                // playlist is not made.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio262699.this.infoWaitsForPlaylist = false;
                        if (Audio262699.this.metadataTask != null) {
                            Audio262699.this.metadataTask.cancel(true);
                            Audio262699.this.metadataTask = null;
                            Audio262699.this.pendingItem = null;

                            Audio262699.this.removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Called immediately prior to the showing of a dialog.
     * @param dialogId the id of the dialog.
     * @param dialog the dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        // Dialog 2 is filled from the trackX fields. Dialog 3 starts the lookup for pendingItem.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView =
                            (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows track_has_no_title instead.
                        if (this.trackTitle != null && trackTitle.length() > 0) {
                            titleView.setText(this.trackTitle);
                        } else {
                            titleView.setText(
                                    this.getString(
                                            R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView =
                            this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of a row are shown together or hidden together.
                    // Album, year, stream and description below follow the same rule.
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(this.trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView =
                            this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(this.trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView =
                            this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                            this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(this.trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView =
                            this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(this.trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView =
                            this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(this.trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout. showTrackInfo sets
                                // the offset to 0 for fresh info, and a restore uses the saved
                                // one.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Audio262699.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:

                // Items that are not streams read metadata from the asset or the file. Streams
                // query their uri unless it is the one recorded in lastInfoUrl. Otherwise the info
                // is shown at once with an empty result.
                final AudioItem item = this.pendingItem;
                if (item != null) {

                    if (!item.type.isLiveStream()) {

                        // Stays set while the lookup runs, so onSaveInstanceState can save it.
                        this.pendingItem = item;

                        // The callback returns the result to this activity for the item.
                        final TrackInfoCallback taskCallbacks = new Audio262699TrackInfoCallback(this, item);

                        if (item.isAsset() && this.playlist == null) {
                            // Restored after a rotation before the manager brought the playlist
                            // back: resumeTrackInfo looks the track up once it comes.
                            this.infoWaitsForPlaylist = true;
                        } else if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(taskCallbacks);
                            this.metadataTask = task;

                            try {

                                // A folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
                                // empty folder opens "a.mp3".
                                String filename = item.uri;
                                String folder = this.playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder
                                            + "/"
                                            + filename;
                                }
                                task.execute(this.getAssets().openFd(filename));

                            } catch (IOException e) {
                                // When the asset cannot be opened, the info dialog is still shown
                                // with the item's own title and description instead of leaving
                                // the progress dialog up.
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio262699ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            // Items that are neither assets nor streams are read from their uri as
                            // a file.
                            FileTrackInfoTask task = new FileTrackInfoTask(taskCallbacks);
                            this.metadataTask = task;
                            task.execute(item.uri);
                        }

                    } else if (hasNewTrack(item.uri)) {
                        // A stream with a new uri is queried over HTTP.
                        this.pendingItem = item;

                        final HttpInfoTask.PlaylistCallback taskCallbacks = new Audio262699LoadListener(this, item);

                        HttpInfoTask task = new HttpInfoTask(taskCallbacks);
                        this.metadataTask = task;
                        task.execute(item.uri);

                    } else {

                        // The same uri as lastInfoUrl shows the info at once without a query.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // With nothing pending, the progress dialog is removed, with the error toast, in a
                    // posted step, after this prepare call has returned.
                    if (this.handler != null) {
                        this.handler.post(new Audio262699ErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * After the settings screen, a granted permission resumes the pending request through the
     * storage step. A refusal clears it. Request code 50 is the one requestSettingsPermission
     * uses.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1
                            && this.pendingRequestExtra != -1) {
                        this.requestStoragePermission(
                                this.pendingRequestCode,
                                this.pendingRequestExtra);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestExtra = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reports telephony unless the phone type is NONE. A missing TelephonyManager counts as
     * present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device has telephony. Each failure shows
     * its own toast, and success hands the item, folder and type to SetRingtoneService.
     */
    private void setSystemSound(int trackIndex, int ringtoneType) {
        boolean externalStorageAvailable =
                Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (this.playlist != null) {
                boolean itemSelected = this.playlist.isValidIndex(trackIndex);
                AudioItem audioItem = null;
                if (itemSelected) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(
                                this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        serviceIntent.putExtra(
                                "com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        serviceIntent.putExtra(
                                "com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the sound's display name. Types other than the three RingtoneManager constants
     * throw, and the callers pass only those.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, adds the uri when
     * shouldShareUri allows, and wraps the result in listening_to. Title "Song" with artist "Band"
     * gives "Song (Band)". Adding album "Alb" gives "Song (Alb, Band)".
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            shareText = item.title;
            if (shareText != null && shareText.length() > 0) {

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }

                if (item.shouldShareUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }

            } else {
                // Without a title, the uri alone is shared, or an empty string when the uri is
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                } else {
                    shareText = "";
                }
            }
        }
        // Every path reaches this wrap, including an empty text.
        shareText = this.getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Handles a click on a View.
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id of the control buttons registered in onCreate.
        if (v != null) {
            int id = v.getId();
            // Play gives the service this playlist and starts the current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {

                    this.audioService.setPlaylist(
                            this.playlist);
                    this.audioService.startPosition = 0;

                    Intent serviceIntent =
                            new Intent(
                                    this.audioService.getPlayAction(),
                                    null,
                                    Audio262699.this,
                                    this.audioService.getClass());
                    serviceIntent.putExtra(
                            "com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);

                    serviceIntent.putExtra(
                            "com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE",
                            0);

                    startService(serviceIntent);

                    Audio262699.buildEventKey();
                    Audio262699.this.getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                // Pause is sent as an intent and does not check isPlaylistActive.
                if (this.audioService != null) {
                    Intent serviceIntent =
                            new Intent(
                                    this.audioService.getPauseAction(),
                                    null,
                                    Audio262699.this,
                                    this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent =
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    Audio262699.this,
                                    this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, the service skips. Otherwise only the
                // playlist's index moves and the rows redraw, with no playback.
                if (this.isPlaylistActive()) {
                    Intent serviceIntent =
                            new Intent(
                                    this.audioService.getPreviousAction(),
                                    null,
                                    Audio262699.this,
                                    this.audioService.getClass());
                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            Audio262699.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same rule as prev, with MANUAL as the advance reason.
                if (this.isPlaylistActive()) {
                    Intent serviceIntent =
                            new Intent(
                                    this.audioService.getNextAction(),
                                    null,
                                    Audio262699.this,
                                    this.audioService.getClass());
                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            Audio262699.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.PlayMode playMode = this.getShuffleMode();
                if (playMode == Playlist.PlayMode.SEQUENTIAL) {
                    this.setShuffleMode(
                            Playlist.PlayMode.SHUFFLE,
                            this.getString(
                                    R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(
                            Playlist.PlayMode.SEQUENTIAL,
                            this.getString(
                                    R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                this.getString(
                                        R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(
                                        R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                this.getString(
                                        R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Before the menu exists, refreshItem is null, so only refreshPending is set and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Clears refreshPending too, so a late menu creation does not bring a finished spinner back.
     */
    void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshPending = false;
    }

    /**
     * Moves the service onto newPlaylist while keeping its current track. A service holding an
     * unrelated playlist is left untouched and gets nothing.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before isIdentical, the order the Playlist comparison uses.
                Playlist.prepareCompare();
                // When the service still holds exactly the activity's old playlist, no index is
                // carried over.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index still points at its current item, that index is
                    // reused as is in newPlaylist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in newPlaylist, first as an item and
                    // then by uri. If it sat at 3 in the old list and at 5 in the new, 5 becomes
                    // current.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // find the service's current track in the new playlist
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so rows show it correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no playlist, held the same one, or held the identical
            // old one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the service's
     * path for it.
     */
    private boolean isCacheFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciles cache records with the files on disk and the playback state, off the UI thread.
     * It returns whether anything changed, and onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs in a background thread. Do the actual work in here.
         * @param objects Object[]
         * @return Object
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Starts false and is set by every record change, so onPostExecute skips the redraw
            // when nothing moved.
            boolean changed = false;

            // Without a playlist or cache service there is nothing to reconcile, and the task
            // returns false.
            if (Audio262699.this.playlist == null
                    || Audio262699.this.cacheService == null) {

                if (Audio262699.this.playlist != null) {
                    AudioCacheService serCache = Audio262699.this.cacheService;
                }
            } else {
                // With keepCacheFile off, every downloaded record is marked not downloaded. With
                // it on, only records whose file is gone are.
                boolean keepCacheFile = CachePreferences.isKeepCacheFileEnabled();
                boolean autoEnqueue = CachePreferences.isAutomaticDownloadEnabled();

                if (Audio262699.this.audioService != null) {
                    boolean onPlaylist =
                            Audio262699.this.playlist.isSamePlaylist(
                                    Audio262699.this.audioService.getPlaylist());
                    // Off the active playlist, the service's item is replaced by AudioItem.empty()
                    // for the comparison below.
                    AudioItem currentItem =
                            (onPlaylist)
                                    ? Audio262699.this.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int count = Audio262699.this.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Checked once per track, so cancel(true) from onStop ends the loop at the
                        // next track.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem taskItem = Audio262699.this.playlist.getItem(i);
                        if (taskItem != null) {

                            String taskUri = taskItem.uri;
                            boolean isCurrentTrack = taskItem.isSameItem(currentItem);

                            // Only tracks the cache service already knows are reconciled here.
                            if (Audio262699.this.cacheService.contains(taskUri)) {
                                CacheItem cacheItem = Audio262699.this.cacheService.getItem(taskUri);

                                if (cacheItem.downloaded) {
                                    boolean deleteFile =
                                            !keepCacheFile
                                                    || !Audio262699.this.isCacheFileAvailable(taskUri);
                                    if (deleteFile) {
                                        Audio262699.this.cacheService.setDownloaded(
                                                taskUri,
                                                false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CACHE_STATE state = cacheItem.state;
                                // A queued track is downloaded only when automatic download is on
                                // and the track is a cacheable non-stream.
                                if (autoEnqueue && state == CacheItem.CACHE_STATE.QUEUED) {

                                    if (taskItem.isCacheable()) {
                                        if (!taskItem.type.isLiveStream()) {
                                            Audio262699.this.cacheService.download(
                                                    taskItem.uri,
                                                    false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CACHE_STATE.PLAYING
                                        || state == CacheItem.CACHE_STATE.STREAMING) {

                                    // A record still marked playing or streaming is set STOPPED
                                    // unless it is the service's current track on this playlist.
                                    if (!onPlaylist
                                            || !isCurrentTrack) {
                                        Audio262699.this.cacheService.setStatus(
                                                taskUri,
                                                CacheItem.CACHE_STATE.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: streaming playback
                            // gives STREAMING, other playback PLAYING and a pause PAUSED. A
                            // stopped service leaves the record as it is.
                            if (onPlaylist && isCurrentTrack) {
                                if (Audio262699.this.audioService.isPlaying()) {
                                    if (Audio262699.this.audioService.isStreaming()) {
                                        Audio262699.this.cacheService.setStatus(
                                                taskUri,
                                                CacheItem.CACHE_STATE.STREAMING);
                                        changed = true;
                                    } else {
                                        Audio262699.this.cacheService.setStatus(
                                                taskUri,
                                                CacheItem.CACHE_STATE.PLAYING);
                                        changed = true;
                                    }
                                } else if (Audio262699.this.audioService.isPaused()) {
                                    Audio262699.this.cacheService.setStatus(
                                            taskUri,
                                            CacheItem.CACHE_STATE.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, by the
                    // same keep-file rule.
                    int count = Audio262699.this.playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem taskItem = Audio262699.this.playlist.getItem(i);
                        if (taskItem != null) {
                            String taskUri = taskItem.uri;
                            if (Audio262699.this.cacheService.contains(taskUri)
                                    && Audio262699.this.cacheService.getItem(taskUri).downloaded
                                    && (!keepCacheFile || !Audio262699.this.isCacheFileAvailable(taskUri))) {
                                Audio262699.this.cacheService.setDownloaded(
                                        taskUri,
                                        false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so AsyncTask can hand the result to onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after doInBackground(Object[]).
         * @param o Object
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!this.isCancelled() && changed
                    && Audio262699.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio262699.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on the UI thread after cancel(boolean) is invoked and
         * doInBackground(Object[]) has finished.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when forceVisible is true and the
     * service is on this playlist.
     */
    private void setPlayPauseVisible(boolean forceVisible) {

        // forceVisible comes from the caller, such as the service's isPlaying in updateSeekBar.
        final boolean available = (forceVisible && isPlaylistActive());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (available) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (available) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor. SHUFFLE keeps the drawable and tints it
     * themeColor.
     */
    private void updateShuffleIcon(Playlist.PlayMode playMode) {
        Resources res;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    res = getResources();
                    Drawable unpressedImage =
                            res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(unpressedImage);
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    res = getResources();
                    unpressedImage =
                            res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(unpressedImage);
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain icon in accentColor, ONE_TRACK the repeat-one icon in themeColor, and
     * ALL_TRACKS the plain icon in themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        Resources res;
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    res = getResources();
                    Drawable unpressedImage =
                            res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(unpressedImage);
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    res = getResources();
                    Drawable pressedImage =
                            res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(pressedImage);
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    res = getResources();
                    pressedImage =
                            res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(pressedImage);
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    res = getResources();
                    unpressedImage =
                            res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(unpressedImage);
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is reused, so a new message replaces the text on screen instead of queuing another
     * toast.
     */
    private Toast toast = null;
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // Created once, with an empty text that setText replaces.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Each time label is looked up on first use and cached. A failed lookup is retried on the next
     * call.
     */
    private TextView totalTimeView;
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private TextView currentTimeView;
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Mirrors the title text even when the view is missing. It is saved across restarts and
     * compared with no_track by the receivers.
     */
    private String statusText;
    private TextView titleView;
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Both services are reached through these fields, filled on connect. Every use checks them for
     * null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Set on connect and cleared on disconnect or onStop. playTrackAt and startCacheSync check it
     * before using the cache.
     */
    private boolean cacheBound;
    /**
     * Connects the cache service, points it at this activity's cache file and tries to start the
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                final ComponentName className,
                final IBinder binder) {

            Audio262699.this.cacheService =
                    (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The cache file name is fixed per activity, so this list's records stay separate.
            Audio262699.this.cacheService.requestCacheFile("Audio262699_cache.dat");
            Audio262699.this.startCacheSync();

        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Also drops cacheLoader, so nothing keeps using a lost service.
            cacheBound = false;
            Audio262699.this.cacheLoader = null;
        }
    };

    private CacheSyncTask cacheTask;
    /**
     * Runs CacheSyncTask once both the player and the cache service are connected.
     */
    private void startCacheSync() {
        // cacheTask is nulled only in onStop, so the sync runs at most once per start, once both
        // services are bound.
        if (this.serviceBound && this.cacheBound && this.cacheTask == null) {
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.execute();
        }
    }
    /**
     * The info dialog's view and texts. showTrackInfo fills them, onPrepareDialog shows them and
     * onSaveInstanceState keeps them.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingItem;
    // Set while a restored lookup of a bundled track waits for the playlist, which gives its folder
    private boolean infoWaitsForPlaylist;
    /**
     * The running lookup. It is cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoLoader metadataTask;
    /**
     * Volatile, so reads see the latest write from any thread. hasNewTrack compares uris with it.
     */
    volatile String lastInfoUrl;
    /**
     * Decides between the manager path and the direct build, and whether onStop and onRestart talk
     * to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the playlist and service are both available.
     */
    private boolean awaitingPlaylist;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * The toolbar's refresh entry. It is null until the menu is created or when refresh is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made before refreshItem existed.
     */
    private boolean refreshPending;
    /**
     * Whether the menu keeps its refresh entry. It follows playlistExpandable.
     */
    private boolean refreshAvailable;
    /**
     * True while dialog 2 is showing. It is saved so the dialog returns after a restart.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be replaced by the manager's result or by the service's own
     * instance.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Tint colours used until applyToolbarTheme sets them from the theme or swatch.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * These flags gate the context menu entries and their handlers. They start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether share appears in the toolbar menu.
     */
    private boolean menuShareEnabled = true;
    /**
     * Flips on each blink tick. It starts false, so the first tick hides the time and the next one
     * shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Alternates the current time's visibility while paused. Other states stop it and force the
     * view visible.
     */
    private Blinker blinkTimer = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (Audio262699.this.currentTimeView != null) {
                        if (Audio262699.this.blinkVisible) {
                            Audio262699.this.currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            Audio262699.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        Audio262699.this.blinkVisible = !Audio262699.this.blinkVisible;
                    }
                }
            }
    );

    private int lastRotation = -1;

    /**
     * Refreshes the bar from the service. It is enabled only when the service is on this playlist,
     * and then gets the max, position, time labels and seek listener, plus one-second polling
     * while playing.
     */
    void updateSeekBar() {

        // Looked up on every call, since onStop nulls the field.
        this.seekBar =
                (SeekBar) this.findViewById(
                        R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {

                this.seekBar.setEnabled(true);
                // Without a track the bar is reset to 0 but stays enabled.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null titleView, as playTrackAt leaves it, means the title is set from the
                    // service here.
                    if (this.titleView == null) {
                        this.setTrackTitle(
                                this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 at the start of the bar.
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // A duration of -1 shows a total of 0:00.
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(
                                TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Polling starts only while playing, and progressUpdater reschedules itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(
                                this.progressUpdater,
                                1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on each refresh.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                             int progress,
                                                             boolean fromUser) {
                                // Only drags by the user seek, so setProgress calls from the
                                // service updates do not loop back into seekTo.
                                if (fromUser) {
                                    if (Audio262699.this.audioService != null) {
                                        // The time label follows the drag even when the service
                                        // holds another playlist. Only the seek needs the playlist
                                        // active.
                                        if (Audio262699.this.isPlaylistActive()) {
                                            Audio262699.this.audioService.seekTo(progress);
                                        }
                                        Audio262699.this.setCurrentTime(
                                                TimeFormatter.format(progress));
                                    }
                                }
                            }
                        });

                // Shows pause while playing and play otherwise.
                this.setPlayPauseVisible(this.audioService.isPlaying());

            } else {
                // A service that is missing or on another playlist leaves the bar disabled.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file. The age limit is sent with the request,
     * and the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent serviceIntent =
                new Intent(
                        "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio262699_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                "Audio262699_playlist.json");
        serviceIntent.putExtra(
                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        this.startService(serviceIntent);
    }

    /**
     * Hands the playlist to the manager's static slot, then asks it to save the file. The slot is
     * filled first so it holds the current playlist when the request is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent(
                        "com.velvevel.awing.campursarikoplo.Audio262699.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio262699_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                "Audio262699_playlist.json");
        Audio262699_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It then scrolls to the row saved
     * by savePosition and plays the first track when that was awaited.
     */
    void bindPlaylistAdapter() {
        if (this.recyclerView != null) {

            // The activity serves as context, click listener and context menu builder for the
            // adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio262699));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // With no saved row, the list scrolls to row 0.
                int position = preferences.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }

            }

            if (this.awaitingPlaylist && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so the first track plays when the service is stopped,
                // or when it is paused on a different playlist.
                if (this.audioService.isStopped()
                        || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }

                this.awaitingPlaylist = false;
            }
        }
    }

    /**
     * Advances the bar once per second. It reschedules itself only while the service is playing,
     * so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio262699.this.audioService != null) {
                if (Audio262699.this.seekBar != null) {

                    int seekPosition = Audio262699.this.audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (seekPosition != -1) {
                        Audio262699.this.seekBar.setProgress(seekPosition);
                        Audio262699.this.setCurrentTime(
                                TimeFormatter.format(seekPosition));
                    } else {
                        Audio262699.this.seekBar.setProgress(seekPosition);
                        Audio262699.this.setCurrentTime("0:00");
                    }

                    // Polling stops once the service reports it is not playing.
                    if (Audio262699.this.audioService.isPlaying()) {
                        Audio262699.this.seekBar.postDelayed(
                                Audio262699.this.progressUpdater,
                                1000);
                    }
                }
            }
        }
    };
}

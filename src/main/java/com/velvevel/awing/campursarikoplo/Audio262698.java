/*
 * Activity that lists the tracks of one playlist in a RecyclerView, drives playback through a
 * bound AudioService and handles downloads through a bound AudioCacheService. onCreate builds the
 * playlist from resource arrays, or for an expandable playlist asks Audio262698_PlaylistManager to
 * load or expand it; PlaylistManagerReceiver then replaces the playlist field, hands it to the
 * player service and rebinds the adapter. onStart binds both services and registers four
 * receivers, and onStop undoes each of these so the next start repeats the cycle. Shuffle and
 * repeat choices are stored in a shared preferences file and copied onto both the activity's
 * playlist and the service's playlist. Context menu entries carry the track index as item id and
 * the action as group id, leading to ringtone setting through a permission flow, sharing, cache
 * actions, or a track info dialog filled by background lookups.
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

public class Audio262698 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuBuilder
{
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it the "material" key.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is the maximum age passed to
     * loadPlaylist from onCreate and onRestart, so a playlist saved by the manager within the last
     * day may be reused.
     */
    private static final long millisecsPerDay = 86400000L;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {return true;}
    protected boolean isDetailActivity() {
        return false;
    }
    protected boolean getHandleCustomWindowColor() {return false;}
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);}
    protected String getActivityTypeForAnalytics() {return "Audio";}
    protected String getActivityTitleForAnalytics(){ return getString(R.string.Audio262698_activity_title); }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main, which must contain the views looked up by id throughout this class:
        // the recycler, the music_controls stub, the seek bar, the time and title texts and the
        // control buttons.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio262698_activity_title);


        // Inflate the music controls
        final ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        // A layout without the stub simply gets no controls; each button lookup below is
        // null-checked on its own, so a missing control only loses its click handling.
        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id its root view already has.
            controlsViewStub.setInflatedId(View.NO_ID);
            final View controlsView = controlsViewStub.inflate();
            if (controlsView == null)
            {
                controlsViewStub.setVisibility(View.GONE);
            }
        }


        // The same lazy lookup is repeated in updatePlayButtons, so whichever runs first fills
        // these fields and the other reuses them.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // Every control shares this activity's onClick, which tells the buttons apart by view
            // id rather than by separate listeners.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler has no null check here, and playTrackAt, the receivers and the prev/next
        // handlers call getAdapter on it directly, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own size, so
        // notifyDataSetChanged does not relayout the parent; the list's height must therefore not
        // depend on its rows.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not read yet.
        if (appNameId == -1) {appNameId = AppNameHelper.getAppNameId(this);}

        // Local copy of whether track info was showing or being fetched when the activity was
        // saved; it only chooses the maximum playlist age passed to loadPlaylist below.
        boolean showingTrackInfo_ = false;
        if (savedInstanceState != null)
        {
            // Keys must match those written in onSaveInstanceState; a key that was not written
            // reads back as false, null or 0.
            showingTrackInfo_ = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            // A lookup still in progress at save time counts as showing info too, so the reload
            // below passes a maximum age of 0 instead of one day.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingTrackInfo_ = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText, so the restored title
            // survives the next save as well.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags steer the options menu: progressPending replays a spinner request,
            // needRefresh keeps the refresh item, playlistExpandable marks a playlist that comes
            // from the manager.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; bindPlaylistAdapter and the player connection test it before
        // starting track 0.
        refreshPending = false;
        // While the manager is already loading or expanding, a second request is not sent; the
        // result still arrives through PlaylistManagerReceiver once onStart registers it.
        if (Audio262698_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On a fresh start nothing was restored, so expandability and the refresh flag are
            // computed here; after a restore the saved values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio262698_track_types, R.array.Audio262698_track_files);
                needRefresh = playlistExpandable;
            }
            // Only expansion shows the refresh spinner; a plain load of the saved file runs
            // without it.
            if (Audio262698_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
        }
        else
        {
            // The manager is idle, so the playlist either goes through the manager (expandable) or
            // is built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio262698_track_types, R.array.Audio262698_track_files);

            if (playlistExpandable)
            {
                // The playlist is expandable so ask the Playlist Manager to load it
                needRefresh = true;

                // Example: with track info showing or being fetched, maxAge is 0; otherwise it is
                // 86,400,000 ms, one day. The manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
                final long maxAge = showingTrackInfo_ ? 0 : millisecsPerDay;

                loadPlaylist(maxAge);
            }
            else
            {
                // The playlist does not need expanding
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Built synchronously from the four parallel resource arrays (files, titles,
                // descriptions, types), so the adapter can bind at once; expandPlaylist gives its
                // builder the same id.
                builder.id = "Audio262698/playlist_744466_617121_262698";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio262698_track_files, R.array.Audio262698_track_titles,
                        R.array.Audio262698_track_descriptions, R.array.Audio262698_track_types);
                // Modes come from the shared preferences so a new playlist starts with the user's
                // last shuffle and repeat choice.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.playMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                bindPlaylistAdapter();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; AdManager.refresh is called again from onRestart for
        // expandable playlists.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case rotation keeps its initial -1.
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 means no palette swatch yet, so colors come from the toolbar theme;
        // onToolbarSwatchReady calls applyColors again once a swatch is known.
        applyColors(-1);
    }

    /**
     * Chooses accentColor (the given swatch, or the toolbar theme's text color when swatchColor is
     * -1) and iconTint (the theme's accent derived from accentColor, or accentColor itself without
     * a toolbar theme), then paints the control views. A theme id of 0 leaves the previous
     * accentColor in place. An opaque white swatch equals -1 as an int, so it takes the theme
     * branch.
     */
    private void applyColors(final int swatchColor)
    {
        if (swatchColor == -1)
        {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
            }
        }
        else
        {
            accentColor = swatchColor;
        }
        // iconTint starts as accentColor and is replaced only when a toolbar theme exists.
        iconTint = accentColor;

        final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            iconTint = ThemeUtils.getAccentColor(ThemeUtils.wrapTheme(this, theme), accentColor);
        }

        // Update those that got created before the color was active
        final ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if (playButtonImage != null)
        {
            playButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if (pauseButtonImage != null)
        {
            pauseButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(accentColor);
        }
        final TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
        {
            timeCurrentText.setTextColor(accentColor);
        }
        final ImageView prevButtonImage = (ImageView)findViewById(R.id.prev);
        if (prevButtonImage != null)
        {
            prevButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButtonImage = (ImageView)findViewById(R.id.next);
        if (nextButtonImage != null)
        {
            nextButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButtonImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButtonImage != null)
        {
            // The shuffle and repeat toggles get iconTint here; updateShuffleIcon and
            // updateRepeatIcon switch them to accentColor when their mode is active.
            shuffleButtonImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButtonImage = (ImageView)findViewById (R.id.indicator_repeat);
        if (repeatButtonImage != null)
        {
            repeatButtonImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
        {
            timeTotalText.setTextColor(accentColor);
        }
    }

    /**
     * Last toolbar color received; only used to paint the controls background.
     */
    private int toolbarSwatchColor;
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchColor)
    {
        // A toolbarColor of -1 leaves the controls background as it was, but the swatch color is
        // still applied below.
        if (toolbarColor != -1)
        {
            toolbarSwatchColor = toolbarColor;

            // Looked up under the stub's id; a null result, for example when the stub was absent,
            // leaves the background unchanged.
            final LinearLayout controlsLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLinearLayout != null)
            {
                controlsLinearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColors(swatchColor);
    }

    private static String getEventName()
    {
        // Always yields "audio_event"; the result is computed but not stored by any caller here.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-read on every start so a changed preference takes effect; playTrackAt compares it
        // with PlayerType.DOWNLOAD to decide whether to download first.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested prevents a second bind while the first connection is still pending;
        // playTrackAt sets it too when it binds, and onStop clears both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            final Intent startService = new Intent("com.velvevel.awing.campursarikoplo.audio.action.START",
                    null, this, AudioService.class);
            // The player type extra is always 0 here, whatever playerType was read from
            // preferences.
            startService.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection.onServiceConnected
            // later runs on the main thread and finishes setup there.
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard; onStop unbinds it
        // unconditionally, so each start must be matched by a stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are set to null in onStop, so each start registers a fresh one and these
        // checks prevent registering twice.
        if (audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvevel.awing.campursarikoplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the manager's results for this activity's playlist only, since the actions
        // carry the Audio262698 prefix.
        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache receiver listens to three actions but only acts on broadcasts that carry
        // AUTOPLAY true.
        if (cacheReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.velvevel.awing.campursarikoplo.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the seek bar and buttons now; if the player service is not connected yet the
        // seek bar is disabled until onServiceConnected calls this again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react on restart: an EXPANDED status triggers a new expansion,
        // SAVED reloads the saved copy if at most one day old, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus status = Audio262698_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(millisecsPerDay);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and the current track on every pause, so bindPlaylistAdapter can
        // restore the scroll on the next bind.
        savePosition();
        // Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
        // on each pause.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves unless the manager is already saving or expanding; an expansion requested by this
        // activity saves afterwards on its own through SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio262698_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled and cleared so startCacheSync can run a new one after the
        // next start binds the services.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both flags are cleared so the next onStart binds again. A bind still waiting for its
        // connection, or one whose service disconnected, is released too.
        if (serviceBound || bindRequested)
        {
            // unbindService must not be called for a connection that was never bound, which is why
            // the two flags guard it.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Unbound without a flag check, relying on onStart always binding cacheConnection.
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these cached views makes the next updatePlaybackUi call setTrackTitle, which
        // looks the title view up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is removed; a pending expansion still reports through the receiver
        // after the next start registers it.
        hideRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The info task is cancelled only here, not in onStop, so a lookup keeps running across
        // stop and start and can still reach showTrackInfo.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // The reference is dropped; the binding itself was already released in onStop.
        playerService = null;
    }

    private boolean retainingConfig;
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a lookup is in progress; onCreate reads null when the key is absent.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key names here must match the reads in onCreate; LastBad7Html holds lastInfoUrl.
        savedInstanceState.putString("LastBad7Html", lastInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is taken from the live dialog view only while it is showing;
            // otherwise the key is not written and onCreate reads 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio262698_PlaylistManager to rebuild the playlist from the resource arrays. A builder
     * with no addTracks call, carrying only id and modes, is set as the manager's current playlist
     * first; the intent then carries the resource ids, the file to save to and
     * SAVE_AFTER_EXPANDING. The result returns as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio262698_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio262698/playlist_744466_617121_262698";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio262698_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio262698_track_files);
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio262698_track_titles);
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio262698_track_descriptions);
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio262698_track_types);
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                "Audio262698_playlist.json");
        expandIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner is shown right after the request; PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status hides it again.
        startService(expandIntent);
        showRefreshing();
    }

    /**
     * Attaches the playlist to the recycler, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row stored by savePosition. Example: a saved
     * listIndex of 7 scrolls to row 7, and with nothing saved the list scrolls to 0.
     */
    void bindPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // This activity is passed three times, matching the context, the track click
                // listener and the context menu builder interfaces it implements.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio262698));
            }
            else
            {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex lives in this activity's own preferences file (getPreferences),
                // separate from the shared AudioActivity file used for modes.
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Starts track 0 only when the service is idle: stopped, or paused on a different
            // playlist; a service playing or paused on this playlist is left alone.
            if (refreshPending && playlist != null && playerService != null)
            {
                final boolean playingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() ||
                        (playerService.isPaused() && !playingPlaylist))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    ///////////////////////////////////////////////////
    // Start of Playlist code
    ///////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    /**
     * layoutManager is kept so savePosition can read the first fully visible row and
     * bindPlaylistAdapter can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * progressPending: a spinner was requested before the menu existed; needRefresh: the refresh
     * item stays in the menu; playlistExpandable: the playlist comes from the manager;
     * refreshPending: start track 0 once playlist and service are ready.
     */
    private boolean progressPending, needRefresh, playlistExpandable, refreshPending;
    /**
     * Swaps the refresh item for a progress view; if the options menu has not been created yet,
     * the request is remembered and onCreateOptionsMenu repeats it.
     */
    private void showRefreshing()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    /**
     * Restores the normal refresh icon and drops any remembered spinner request, so a later menu
     * creation does not show it.
     */
    void hideRefreshing()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    public final void onTrackClick(final int clickedTrackIndex)
    {
        // The user clicked a stream in the list

        if (clickedTrackIndex >= 0)
        {
            // Negative indexes are ignored; valid ones go through playTrackAt, which also handles
            // download-first mode.
            playTrackAt(clickedTrackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Selects trackIndex in the activity's playlist, then either starts a download or hands the
     * playlist to the service and sends a play intent. The download path is taken only in DOWNLOAD
     * mode with the cache bound, for a cacheable non-live item with no cached file;
     * AudioCacheServiceReceiver then calls back here with autoplay, and once the file exists the
     * second call reaches the service.
     */
    private void playTrackAt(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Assumes the recycler exists; the item is taken from the adapter at the same index that
        // was just set as current.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        // In download mode a track not cached yet is downloaded first; the cache receiver plays it
        if (selectedItem != null && playerType == PlayerType.DOWNLOAD && cacheBound && selectedItem.isCacheable()
                && !selectedItem.type.isLiveStream() && !isCacheFileValid(selectedItem.uri))
        {
            cacheService.download(selectedItem.uri, false, true);
            return;
        }
        // The service gets the whole playlist first, so next, previous and repeat work on this
        // list after the chosen track.
        if (selectedItem != null && playerService != null)
        {
            // Start this playlist
            playerService.setPlaylist(playlist);
            // Start position 0 and no auto start mean the play intent alone decides what plays,
            // from the beginning of the track.
            playerService.startPosition = 0;
            playerService.setAutoStart(false);

            // Start playing this track
            final Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // The title view is looked up again on the next update
            trackTitleView = null;

            // If the service is not bound, binding with the play intent leads to
            // onServiceConnected, which refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service and the activity playlist, updates the icon and stores it
     * under REPEAT_MODE in the shared AudioActivity preferences, where getRepeatMode reads it
     * back. commit writes synchronously before returning. A null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
    {
        if (playerService != null)
        {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    /**
     * Sets the play mode on both playlists and stores it under PLAYLIST_MODE. On SHUFFLE the
     * activity playlist is shuffled, and the service's playlist is shuffled too unless
     * hasSameOrder reports a match; the two may be one object after onServiceConnected adopted the
     * service's playlist.
     */
    private void setPlaylistMode(final Playlist.PlayMode playlistMode, final String toastMessage)
    {
        if (playlist != null)
        {
            playlist.playMode = playlistMode;
            if (playlistMode == Playlist.PlayMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist may belong to another screen; its mode is still changed here,
        // independent of isPlayingPlaylist.
        final Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playMode = playlistMode;
            if (playlistMode == Playlist.PlayMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);
        final SharedPreferences prefs = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that is not a constant instead of returning null, so the fallbacks below run only when
     * prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            final String repeatModeString = prefs.getString("REPEAT_MODE", defaultRepeatMode);
            // The stored value is the enum constant's name, as written by setRepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                repeatMode = playerService != null ? playerService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the stored name
     * must match a PlayMode constant.
     */
    private Playlist.PlayMode getPlaylistMode()
    {
        Playlist.PlayMode playlistMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.velvevel.awing.campursarikoplo.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final String defaultMode = Playlist.PlayMode.SEQUENTIAL.name();
            final String playerModeString = prefs.getString("PLAYLIST_MODE", defaultMode);
            playlistMode = Playlist.PlayMode.valueOf(playerModeString);
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.playMode;
            }
            else
            {
                playlistMode = playerService != null ? playerService.getPlayMode() : Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's own preferences file.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION occurs when no row is fully visible, for example a single row taller
            // than the list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Null until the menu is created and whenever the refresh item was removed; showRefreshing and
     * hideRefreshing check it.
     */
    private MenuItem refreshMenuItem;
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareButtonEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set, which onCreate sets for expandable
        // playlists.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a spinner that showRefreshing could not show because the menu did not exist
            // yet.
            if (progressPending)
            {
                showRefreshing();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Update the shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            final SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                final Playlist.PlayMode playlistMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                final int menuId = playlistMode == Playlist.PlayMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            final SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                int menuId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each repeat mode checks its matching radio item; an unexpected value falls back
                // to the off item.
                switch (repeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = submenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                // Example: the service has a track titled "Song A" and a shareable uri u, so the
                // text is listening_to formatted with "Song A", then a space and u.
                String currentTrack = "";
                if (playerService != null && playerService.hasTrack())
                {
                    // Grab the track info
                    final String trackTitle = playerService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        currentTrack = getString(R.string.listening_to, trackTitle);
                    }

                    // Grab the selected item
                    final AudioItem selectedItem = playerService.getCurrentItem();
                    if (selectedItem != null && selectedItem.shouldShareUri())
                    {
                        if (currentTrack.length() > 0)
                        {
                            currentTrack += " ";
                        }
                        currentTrack += selectedItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track the selected playlist row is described instead,
                    // using describeTrack.
                    currentTrack = describeTrack(playlist.getCurrentItem());
                }

                // With nothing to describe, the share text names the app instead.
                if (currentTrack.length() == 0)
                {
                    currentTrack = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameId));
                }

                // Create a share intent
                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(sharingIntent);
                handled = true;
                break;

            // Only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first so the rebound list returns to it after expansion.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one they also fall through to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The stop intent goes to the service whatever playlist it is playing.
            case R.id.stop:
                if (playerService != null)
                {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's playlist isSamePlaylist as the activity's; the
     * receivers, prev/next and the play buttons use it to ignore or forward events.
     */
    private boolean isPlayingPlaylist()
    {
        if (playerService == null || playlist == null)
        {
            return false;
        }

        final Playlist serviceList = playerService.getPlaylist();
        return playlist.isSamePlaylist(serviceList);
    }

    //////////////////////////////////////////
    //   Context Menu
    //////////////////////////////////////////

    private boolean ringtoneEnabled = true;
    /**
     * Feature switches for the context menu entries and the toolbar share button; all start true
     * and nothing in this class changes them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Each entry gets the track index as its item id and its action as its group
     * id, and onContextItemSelected reads both back. An invalid index or a null playlist gives an
     * empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex)
    {
        // Build the context menu for the selected track.

        if (playlist != null)
        {
            // isValidIndex rejects an index outside the playlist before getItem is called, leaving
            // the menu empty.
            if (playlist.isValidIndex(trackIndex))
            {
                final AudioItem item = playlist.getItem(trackIndex);
                // Without an item the header uses a generic title and the info entry is omitted,
                // while the sound and share entries still appear.
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with a phone; hasTelephony treats a
                // missing TelephonyManager as having one.
                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
                // The cache actions, groups 11 to 19 in the order of their titles
                if (item != null && item.isCacheable())
                {
                    // Example: an array of three titles adds groups 11, 12 and 13,
                    // download-and-play, download and cancel, so the array must list its titles in
                    // the order of the group constants.
                    final String[] cacheActions = getResources().getStringArray(R.array.audio_context_menu_cache_actions);
                    for (int i = 0; i < cacheActions.length; i++)
                    {
                        menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY + i, trackIndex, Menu.NONE, cacheActions[i]);
                    }
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track index and the group id the action.
     * An item id of -1 goes straight to the base class, and unknown groups fall to the default
     * branch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = false;
        final int originalAudioItemIndex = item.getItemId();
        AudioItem audioItem;

        if (originalAudioItemIndex == -1)
        {
            handled = super.onContextItemSelected(item);
            return handled;
        }

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // With WRITE_SETTINGS already allowed, the flow goes on to the storage
                    // permission; otherwise the settings page is requested first, and
                    // onActivityResult resumes with the stored type and index.
                    if (canWriteSettings())
                    {
                        requestWritePermission(SOUND_RINGTONE, originalAudioItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(SOUND_RINGTONE, originalAudioItemIndex);
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(SOUND_NOTIFICATION, originalAudioItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(SOUND_NOTIFICATION, originalAudioItemIndex);
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(SOUND_ALARM, originalAudioItemIndex);
                    }
                    else
                    {
                        requestWriteSettings(SOUND_ALARM, originalAudioItemIndex);
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    // The intent is built only when the item exists; every failure path shows a
                    // toast and starts nothing.
                    Intent sharingIntent = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(originalAudioItemIndex);
                        if (audioItem != null)
                        {
                            String selectedTrack = describeTrack(audioItem);
                            if (selectedTrack.length() == 0)
                            {
                                selectedTrack = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameId));
                            }

                            // Create a share intent
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, selectedTrack);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null)
                    {
                        startActivity(sharingIntent);
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                // Uses the bound cache service when available; otherwise a DOWNLOAD intent with
                // AUTOPLAY true starts the service, and AudioCacheServiceReceiver plays the track
                // when the download is reported. Live streams are skipped.
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(originalAudioItemIndex);
                    if (selectedItem != null && selectedItem.isCacheable())
                    {
                        if (!selectedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else
                            {
                                final Intent cacheIntent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(originalAudioItemIndex);
                    if (selectedItem != null && selectedItem.isCacheable())
                    {
                        if (!selectedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.uri, false, false);
                            }
                            else
                            {
                                final Intent cacheIntent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                handled = true;
                break;

            // Deletion has no cacheable or live-stream check; it only needs the item and its uri.
            case CONTEXT_MENU_GROUP_CACHE_DELETE:
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(originalAudioItemIndex);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            final Intent cacheIntent = new Intent("com.velvevel.awing.campursarikoplo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // download and delete.
                if (playlist != null && cacheService != null)
                {
                    final AudioItem selectedItem = playlist.getItem(originalAudioItemIndex);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_CACHE_SET_TO_START:
                // For the service's current track in this playlist, the player is rewound and the
                // cached progress reset; for any other row only the cached progress is reset,
                // which needs the cache service. The list is redrawn in both cases.
                if (playerService != null && playlist != null)
                {
                    boolean refresh = false;
                    final Playlist servicePlaylist = playerService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(originalAudioItemIndex))
                    {
                        // Rewind the playing track
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);
                        playerService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(originalAudioItemIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        // The selected item is not the one the service is playing
                        cacheService.setProgress(playlist.getUri(originalAudioItemIndex), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_CACHE_PLAY:
            case CONTEXT_MENU_GROUP_CACHE_RESUME:
                // Play and resume share one path, so resuming restarts through playTrackAt rather
                // than continuing a paused position in the player.
                playTrackAt(originalAudioItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_CACHE_PAUSE:
                // Pause and stop act only when the chosen row is the service's current track in
                // this playlist; any other row does nothing.
                if (playerService != null && playlist != null)
                {
                    final Playlist servicePlaylist = playerService.getPlaylist();
                    final boolean play = playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(originalAudioItemIndex);
                    if (play)
                    {
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_CACHE_STOP:
                if (playerService != null && playlist != null)
                {
                    final Playlist servicePlaylist = playerService.getPlaylist();
                    final boolean play = playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(originalAudioItemIndex);
                    if (play)
                    {
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                }
                handled = true;
                break;

            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    // Stores the item and opens the progress dialog; onPrepareDialog starts the
                    // lookup based on pendingItem.
                    audioItem = playlist.getItem(originalAudioItemIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                handled = true;
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Group ids double as action codes. Groups 11 to 19 must stay consecutive and in the order of
     * the audio_context_menu_cache_actions titles, since onCreateTrackContextMenu assigns them as
     * 11 plus the title index.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_CACHE_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_CACHE_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_CACHE_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_SET_TO_START = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    // Sound types, also used as permission request codes
    private static final int SOUND_RINGTONE = 1;
    /**
     * The sound codes 1 to 3 are passed as permission request codes, so onRequestPermissionsResult
     * can map each back to its RingtoneManager type.
     */
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 3;

    /**
     * -1 marks no request outstanding; both are set before a request and cleared when it resolves
     * or is dismissed, and onActivityResult needs both non -1 to continue.
     */
    private int permissionSoundType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. When granted the sound is set at once;
     * otherwise a rationale dialog comes first when Android asks for one, and the request uses the
     * sound type as its request code. The track index waits in permissionTrackIndex for
     * onRequestPermissionsResult.
     */
    private void requestWritePermission(final int soundType, final int originalAudioItemIndex)
    {
        permissionSoundType = soundType;
        permissionTrackIndex = originalAudioItemIndex;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    // The request code is read from the field, which still holds
                                    // the sound type stored above.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio262698.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionSoundType);
                                        break;
                                    // The negative button shares this listener (see
                                    // showPermissionDialog), so a cancel press lands here and
                                    // clears the pending request.
                                    default:
                                        permissionSoundType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionSoundType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // Maps the local sound codes to RingtoneManager types; an unknown code sets nothing.
            switch (soundType)
            {
                case SOUND_RINGTONE:
                    setAsSound(originalAudioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_NOTIFICATION:
                    setAsSound(originalAudioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_ALARM:
                    setAsSound(originalAudioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request finished synchronously, so the pending state is cleared here rather than
            // in onRequestPermissionsResult.
            permissionSoundType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the which argument; back
     * or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener positiveClickListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The track index comes from the field, since the request code carries only the sound type. An
     * empty result array means the request was interrupted, and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case SOUND_RINGTONE:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

            case SOUND_NOTIFICATION:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

            case SOUND_ALARM:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
        }

        // Cleared for every request code, including ones passed to the base class.
        permissionSoundType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request code for the system settings page, checked in onActivityResult; it does not overlap
     * the sound codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Stores the pending type and index, then, after the user confirms, opens the system page
     * where WRITE_SETTINGS is granted to this app. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettings(final int soundType, final int originalAudioItemIndex)
    {
        permissionSoundType = soundType;
        permissionTrackIndex = originalAudioItemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the page for this app; the name must
                                // match the application's package.
                                permissionIntent.setData(Uri.parse("package:com.velvevel.awing.campursarikoplo"));
                                startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                permissionSoundType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionSoundType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) there is no runtime WRITE_SETTINGS check, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
    }

    //////////////////////////////////////////
    //   Track info
    //////////////////////////////////////////

    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids of managed dialogs: showDialog creates each once through onCreateDialog and runs
     * onPrepareDialog on every show, until removeDialog discards it.
     */
    static final int GETTING_INFO_DIALOG = 3;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView; // For track info dialog
    /**
     * The info texts are saved and restored through the instance bundle, so the dialog can be
     * refilled after a rotation.
     */
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * A non-null value marks a lookup in progress; it is saved as GettingTrackInfo and makes
     * onCreate pick a maximum playlist age of 0.
     */
    AudioItem pendingItem;
    // Set while a restored lookup of a bundled track waits for the playlist, which gives its folder
    private boolean infoWaitsForPlaylist;
    /**
     * The running lookup, cancelled from the progress dialog's cancel listener or in onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * volatile, so a write from any thread is seen by the next read in hasNewTrack.
     */
    volatile String lastInfoUrl;
    /**
     * Receives a lookup result, clears the task and pending item at once, then on the main thread
     * swaps the progress dialog for the info dialog. Example: item "Station" with song "Tune"
     * gives the title "Station", two line breaks, then "Tune"; an empty song title leaves just
     * "Station".
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing the progress dialog makes its next show run onCreateDialog and
                    // onPrepareDialog again, so the next lookup starts fresh.
                    removeDialog(GETTING_INFO_DIALOG);

                    // A null result and StreamInfo.empty() are both treated as a failed download.
                    // Only the item title shows, and the empty shoutcast text hides that section.
                    if (trackInfo == null || trackInfo == StreamInfo.empty())
                    {
                        // Download failure
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            // line.separator is the platform's line break, so the song title sits
                            // on its own line after a blank one.
                            trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines: online or offline (status 0 means offline), current
                        // and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (trackInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Album, artist and year are always cleared here, so those sections stay
                    // hidden in the dialog.
                    trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo lets onPrepareDialog fill the view and onSaveInstanceState
                    // keep the scroll offset.
                    showingTrackInfo = true;
                    showDialog(Audio262698.TRACK_INFO_DIALOG);

                    hasNewTrack(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows the progress dialog again, now that the playlist has come, for a lookup that waited
     * for it.
     */
    private void resumeTrackInfo()
    {
        if (infoWaitsForPlaylist)
        {
            infoWaitsForPlaylist = false;
            // Removing first forces onCreateDialog and onPrepareDialog to run again, and the
            // prepare step now finds the playlist and starts the asset lookup.
            removeDialog(GETTING_INFO_DIALOG);
            showDialog(GETTING_INFO_DIALOG);
        }
    }

    /**
     * True for a non-null url different from lastInfoUrl; while lastInfoUrl is null, every
     * non-null url counts as new.
     */
    private boolean hasNewTrack(final String url)
    {
        boolean hasNewTrack = url != null && !url.equals(lastInfoUrl);
        return hasNewTrack;
    }

    /**
     * Builds the two managed dialogs; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, the same view
                // onPrepareDialog fills on each show.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_INFO_DIALOG:
                // Indeterminate, because the lookup tasks report only a final result.
                final ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;

                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling during a fetch stops the task and drops pendingItem so its
                        // result is not shown. With no task running, the cancel only closes the
                        // dialog, and a lookup waiting for the playlist is not made.
                        infoWaitsForPlaylist = false;
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every show of a managed dialog. For the info dialog it fills each section from
     * the trackInfo fields, hiding heading, line and text when a value is null or empty. For the
     * progress dialog it starts the lookup for pendingItem, so a progress dialog restored after
     * rotation starts its fetch again.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View view;
        TextView textView;

        if (id == TRACK_INFO_DIALOG)
        {
            // Only filled while info is meant to be showing and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for album, year, shoutcast and
                // description: an empty value hides all three views of its section.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingText != null)
                    {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingText != null)
                    {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {

                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    // Description at bottom
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting runs the scroll after the current layout pass; trackInfoScrollY
                        // is 0 for new info and the saved offset after a rotation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_INFO_DIALOG)
        {
            // Get the info and show it when it comes back
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                // Live streams are fetched over HTTP only when their uri differs from lastInfoUrl;
                // otherwise empty info is shown at once.
                if (audioItem.type.isLiveStream())
                {
                    if (hasNewTrack(audioItem.uri))
                    {
                        // Remember what we're downloading in case the user rotates the device
                        pendingItem = audioItem;

                        final HttpInfoTask.PlaylistCallback listener = new Audio262698LoadListener(this, audioItem);

                        final HttpInfoTask httpTask = new HttpInfoTask(listener);
                        infoTask = httpTask;
                        httpTask.execute(new String[] {audioItem.uri});
                    }
                    else
                    {
                        // showTrackInfo treats StreamInfo.empty() as a failed lookup, so only the
                        // title and description appear.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else
                {
                    // Remember what we're downloading in case the user rotates the device
                    pendingItem = audioItem;

                    // Non-live items are read locally: bundled assets through AssetInfoTask, other
                    // uris as files through FileTrackInfoTask.
                    final TrackInfoCallback listener = new Audio262698TrackInfoCallback(this, audioItem);

                    // pendingItem stays set while waiting, so a save keeps the lookup and the
                    // progress dialog remains until resumeTrackInfo reopens it.
                    if (audioItem.isAsset() && playlist == null)
                    {
                        // Restored after a rotation before the manager brought the playlist back:
                        // resumeTrackInfo looks the track up once it comes.
                        infoWaitsForPlaylist = true;
                    }
                    else if (audioItem.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try
                        {
                            String fileName = audioItem.uri;
                            // Add the playlist folder
                            final String folder = playlist.folder;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3". A null or empty folder leaves the
                            // uri as it is.
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws for a missing asset and also for one stored
                            // compressed, as it needs an uncompressed file region.
                            final AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] {descriptor});
                        }
                        catch (final IOException e)
                        {
                            // On a missing asset the dialog still opens, with the item's own
                            // title and description.
                            e.printStackTrace();

                            // Cleared so the lookup counts as finished before the fallback dialog
                            // is posted.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio262698ShowInfoTask(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Any other uri is passed to the file task as a path string.
                        final FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[] {audioItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With nothing pending, the progress dialog is removed, with the error toast,
                // from a later post rather than from inside this prepare call.
                handler.post(new Audio262698ErrorTask(this));
            }
        }
    }

    /**
     * Back from the system settings page. If WRITE_SETTINGS is now allowed and a request is
     * pending, the flow continues to the storage permission with the saved type and index;
     * otherwise the pending request is dropped. The result code is not read, since
     * canWriteSettings is checked directly.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionSoundType != -1 && permissionTrackIndex != -1)
                {
                    requestWritePermission(permissionSoundType, permissionTrackIndex);
                }
            }
            else
            {
                permissionSoundType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////
    //   Ringtone
    //////////////////////////////////////////

    private boolean hasTelephony()
    {
        // A device without a phone radio, such as a Wi-Fi-only tablet, reports PHONE_TYPE_NONE and
        // counts as having no telephony.
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that external storage is mounted, the playlist and item exist, the item is not a live
     * stream, and that a ringtone is only set on a phone; then SetRingtoneService gets the item,
     * the playlist folder and the RingtoneManager type. Every failed check ends in a toast naming
     * the reason.
     */
    private void setAsSound(final int trackIndex, final int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            String soundTypeName;
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null)
                {
                    if (!selectedItem.type.isLiveStream())
                    {
                        // Notification and alarm sounds are still allowed without telephony; only
                        // ringtones are refused.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service reports back with RINGTONE_SET or ERROR broadcasts,
                            // which SetRingtoneReceiver receives.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            setRingtoneIntent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                    else
                    {
                        soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(final int soundType)
    {
        String soundTypeName;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Builds "title (year, album, artist)" with empty parts left out, appends the uri when the
     * item allows sharing it, or uses the uri alone when there is no title, then wraps the text in
     * listening_to. Example: title "A", year "1999", artist "B" and no album give "A (1999, B)".
     */
    private String describeTrack(final AudioItem selectedItem)
    {
        String selectedTrack = "";
        if (selectedItem != null)
        {
            selectedTrack = selectedItem.title;
            if (selectedTrack != null && selectedTrack.length() > 0)
            {
                final String year = selectedItem.year;
                final String collectionName = selectedItem.album;
                final String seriesName = selectedItem.artist;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasCollectionName = collectionName != null && collectionName.length() > 0;
                boolean hasSeriesName = seriesName != null && seriesName.length() > 0;
                if (hasYear || hasCollectionName || hasSeriesName)
                {
                    selectedTrack += " (";
                    if (hasYear)
                    {
                        selectedTrack += year;
                        if (hasCollectionName)
                        {
                            selectedTrack += ", " + collectionName;
                        }
                        if (hasSeriesName)
                        {
                            selectedTrack += ", " + seriesName;
                        }
                    }
                    else if (hasCollectionName)
                    {
                        selectedTrack += collectionName;
                        if (hasSeriesName)
                        {
                            selectedTrack += ", " + seriesName;
                        }
                    }
                    else if (hasSeriesName)
                    {
                        selectedTrack += seriesName;
                    }
                    selectedTrack += ")";
                }
                if (selectedItem.shouldShareUri())
                {
                    if (selectedTrack.length() > 0)
                    {
                        selectedTrack += " ";
                    }
                    selectedTrack += selectedItem.uri;
                }
            }
            else
            {
                // Without a title, the uri stands in for it, or an empty string when the uri is
                // null or empty.
                String url = selectedItem.uri;
                selectedTrack = url != null && url.length() > 0 ? selectedItem.uri : "";
            }
        }

        selectedTrack = getString(R.string.listening_to, selectedTrack);

        return selectedTrack;
    }

    /**
     * Single handler for every control button, chosen by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (playerService != null)
                {
                    // Play always hands over this playlist and the current index (0 without a
                    // playlist), replacing whatever the service was playing.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    final Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (playerService != null)
                {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (playerService != null)
                {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, the service moves; otherwise only the
                // activity's selection moves and the list redraws without playing.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes and confirms the new one with a toast.
                if (getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirmed by a
                // toast.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////
    // Start of Progress and Seek code
    ///////////////////////////////////////////////////

    private int rotation = -1;

    /**
     * serviceBound is true only between connect and disconnect; bindRequested stays true from the
     * bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * On connect, takes the service from the binder's reference, names the cache file this
     * activity uses, and starts the sync when the player service is bound as well.
     */
    private ServiceConnection cacheConnection = new android.content.ServiceConnection()
    {
        @Override
        public void onServiceConnected(final android.content.ComponentName name,
                                       final android.os.IBinder service)
        {
            // Extract the service from the binder and retain it for interaction
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The cache file is requested before startCacheSync, so the sync task starts after
            // this request.
            cacheService.requestCacheFile("Audio262698_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // cacheService is kept on disconnect; cacheBound going false stops playTrackAt from
            // starting downloads through it.
            cacheBound = false;
            pendingCache = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connect: refresh the UI, blink the time if paused, then reconcile playlists. A non-empty
     * service playlist that isSamePlaylist as ours is adopted; a null or empty one is replaced by
     * ours; a different non-empty one is left alone. Icons are then updated and the cache sync
     * started.
     */
    private ServiceConnection playerConnection = new android.content.ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service)
        {
            // Extract the service from the binder and retain it for interaction
            playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (playerService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && playerService != null)
            {
                final Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's object means later mode changes on the activity
                    // playlist reach the service directly.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The service already plays this playlist, so use its state
                        playlist = servicePlaylist;
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it this one
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);
                }

                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // bindRequested stays set, so onStart does not bind again while the system may
            // reconnect this binding by itself.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is ignored unless
     * the service is playing this activity's playlist, so playback started from another screen
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Updates the UI from the audio service broadcasts

            final String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateString = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.STATE");
                    intent.getIntExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; valueOf throws for
                    // any other value, including null.
                    final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);

                    switch (playerState)
                    {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the time to 0:00 before the position updates arrive.
                        case Preparing:
                            if (playerService != null)
                            {
                                setTrackTitle(playerService.getNowPlayingText());
                            }

                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;

                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before resetting.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared when stopped, unless it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws all rows, since the adapter shows per-track
                    // state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.velvevel.awing.campursarikoplo.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are dropped while the seek bar is unknown; updatePlaybackUi
                    // sets it again.
                    if (seekBar != null)
                    {
                        final int newPosition = intent.getIntExtra("com.velvevel.awing.campursarikoplo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no-track string; a stopped service blanks any
                    // other title, matching the Stopped case above.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (playerService != null)
                    {
                        final AudioService.PlaybackState state = playerService.getState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.velvevel.awing.campursarikoplo.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do when the track changes
                }
                else if ("com.velvevel.awing.campursarikoplo.broadcast.ERROR".equals(action))
                {
                    // The error message replaces the track title; a broadcast without one changes
                    // nothing.
                    final String errorTitle = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE");
                    if (errorTitle != null)
                    {
                        setTrackTitle(errorTitle);
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velvevel.awing.campursarikoplo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velvevel.awing.campursarikoplo.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Acts on any of its three actions when AUTOPLAY is true: the uri is mapped back to a row with
     * indexOfUri and played. A uri not in the current playlist gives -1 and is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // A download asked for with autoplay plays its track once it is in the cache
            if (playlist != null && intent.getBooleanExtra("com.velvevel.awing.campursarikoplo.extra.AUTOPLAY", false))
            {
                // After the download, playTrackAt finds the cached file and sends the play intent
                // instead of downloading again.
                final int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.FROM_URI"));
                if (trackIndex >= 0)
                {
                    playTrackAt(trackIndex);
                }
            }
        }
    }

    /**
     * Cached view lookups; seekBar and trackTitleView are cleared in onStop and found again when
     * needed.
     */
    private SeekBar seekBar;

    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy.
     */
    private AudioService playerService;
    /**
     * Last title text shown, saved under StatusText and compared with the no-track string in the
     * Stopped handling.
     */
    private String statusText;

    /**
     * -1 marks the id as not read yet; onCreate fills it once per instance.
     */
    int appNameId = -1;
    /**
     * Replaced in onStart from the podcast preferences before any playback starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    boolean showingTrackInfo;

    /**
     * Syncs the seek bar with the service when it plays this playlist: enabled, max set to the
     * duration, progress and time labels from the position (0:00 when it is -1), and the
     * play/pause buttons. Otherwise the seek bar is disabled. While playing, progressRunnable is
     * scheduled one second later.
     */
    void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (playerService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true); // Allow the user to choose a position

                if (playerService.hasTrack())
                {
                    int duration;

                    duration = playerService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null)
                    {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int position = 0;
                    position = playerService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = playerService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // The runnable posts itself again while playing, so this starts the one-second
                    // update loop.
                    if (playerService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek; setProgress calls
                // from the runnable and receiver also trigger it, but with fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && playerService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayButtons(playerService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false); // Disable user selection of a position
            }
        }
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so work posted to it
     * may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and time label to the service's position, then posts itself again after
     * 1000 ms while playing, so the loop ends by itself when playback stops or the seek bar is
     * cleared.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (playerService != null)
            {
                if (seekBar != null)
                {
                    int newPosition;

                    newPosition = playerService.getCurrentPosition();
                    // A position of -1 is clamped by the seek bar to 0, and the label shows 0:00.
                    if (newPosition != -1)
                    {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        seekBar.setProgress(newPosition);
                        setCurrentTime("0:00");
                    }

                    // Keep updating while playing
                    if (playerService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily and ignores the text when the layout has no time_current view.
     */
    private void setCurrentTime(final String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String duration)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(duration);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(final String message)
    {
        statusText = message;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queueing a second
     * toast.
     */
    private Toast toast = null;

    /**
     * Colors used until applyColors runs; iconTint can read accentColor because field initializers
     * run in declaration order.
     */
    private int accentColor = 0xdfffffff, iconTint = accentColor;

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each run flips the current time between visible and invisible; the places that stop the
        // blinker set it visible again.
        private boolean blinkVisible = false;

        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * plays this playlist. Example: another playlist playing still shows play here.
     */
    private void updatePlayButtons(final boolean isPlaying)
    {
        final boolean playVisible = !isPlaying || !isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playVisible)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playVisible)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    ///////////////////////////////////////////////////
    // Start of Playlist Manager code
    ///////////////////////////////////////////////////

    private CacheLoader pendingCache;

    /**
     * Asks the manager to load Audio262698_playlist.json if it is no older than maxAge
     * milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAge)
    {
        final Intent loadIntent = new Intent("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.action.LOAD",
                null, this, Audio262698_PlaylistManager.class);
        loadIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                "Audio262698_playlist.json");
        loadIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Saves to the same file name that loadPlaylist reads and expandPlaylist writes.
     */
    private void savePlaylist()
    {
        // Hand the current playlist to the Playlist Manager, which saves it
        final Intent saveIntent = new Intent("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.action.SAVE",
                null, this, Audio262698_PlaylistManager.class);
        saveIntent.putExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.FILENAME",
                "Audio262698_playlist.json");

        // The playlist is handed over through the manager's static setter before the SAVE intent,
        // so it is in place when the intent arrives.
        Audio262698_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Gives the new playlist to the service, keeping the track the service is playing selected
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Needs both a service and a playlist; without a service playlist, the new one is handed
        // over with no index remapping.
        if (playerService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareCompare();
                // Compared with the playlist field, which both callers have already set to
                // newPlaylist. A service playing a different playlist is left untouched by the
                // early return.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is playing in the new playlist
                    int currentPlayingIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is -1 but its current item is X, which sits at
                    // 2 in the new list, so indexOf finds 2; if indexOf fails, the uri search is
                    // tried.
                    if (currentPlayingIndex == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(currentPlayingIndex), playerService.getCurrentItem()))
                    {
                        final AudioItem servicePlaylistTrack = playerService.getCurrentItem();
                        if (servicePlaylistTrack != null)
                        {
                            currentPlayingIndex = newPlaylist.indexOf(servicePlaylistTrack);
                            if (currentPlayingIndex == -1)
                            {
                                currentPlayingIndex = newPlaylist.indexOfUri(servicePlaylistTrack.uri);
                            }
                        }
                        else
                        {
                            currentPlayingIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentPlayingIndex))
                    {
                        newPlaylist.setCurrentIndex(currentPlayingIndex);
                    }
                }
                // The new playlist takes the service's state so the rows show what the service is
                // actually doing.
                newPlaylist.playbackState = playerService.getState();
            }

            // From here on the service plays from the new playlist object, starting any new track
            // at position 0.
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the field and is
     * synced to the service and adapter, a failed load triggers expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            boolean servicePlayingActivityList;

            if ("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares against the old playlist;
                // a service with no playlist also counts as playing ours.
                servicePlayingActivityList = playerService != null &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayMode playMode = getPlaylistMode();
                final Playlist updatedPlaylist = Audio262698_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    // Modes read before the replacement are put on the new playlist, so the stored
                    // preferences win over whatever the saved file held.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    resumeTrackInfo();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves right after loading, so the manager's file matches the playlist now in
                    // use.
                    savePlaylist();
                    if (servicePlayingActivityList)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (playerService != null && isPlayingPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so the full expansion runs instead.
                expandPlaylist();
            }
            else if ("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                servicePlayingActivityList = playerService != null &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayMode playMode = getPlaylistMode();
                final Playlist updatedPlaylist = Audio262698_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    resumeTrackInfo();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (servicePlayingActivityList)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshing();
            }
            else if ("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.velvevel.awing.campursarikoplo.Audio262698.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.velvevel.awing.campursarikoplo.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws for any other
                    // value. Only ERROR_EXPANDING changes the UI.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaced on each load or expansion and possibly the same object as the service's playlist
     * after onServiceConnected.
     */
    private Playlist playlist;

    /**
     * SEQUENTIAL sets the shuffle drawable with iconTint; SHUFFLE keeps the current drawable and
     * only changes its color to accentColor.
     */
    private void updateShuffleIcon(final Playlist.PlayMode playlistMode)
    {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain repeat icon in accentColor, so
     * only the color separates it from OFF.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        final ImageView repeatButton = (ImageView)findViewById (R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Same icon as OFF
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing; the single toast is created on first use.
     */
    private void showToast(final String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    ////////////////////////////////////////
    // Start of Cache Manager code
    ////////////////////////////////////////

    private boolean isCacheFileValid(final String uri)
    {
        // True only with a cache service, a non-empty uri and an existing file at the service's
        // path for it; CacheSyncTask calls it from its background thread.
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Non-null while a sync has been started since the last onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Runs CacheSyncTask once both the player and the cache service are connected.
     */
    private void startCacheSync()
    {
        // syncTask is cleared only in onStop, so the sync runs at most once per start, triggered
        // by whichever connection completes second.
        if (serviceBound && cacheBound && syncTask == null)
        {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }
    /**
     * Reconciles the cache service's records for each playlist track with the player state in
     * doInBackground, then redraws the list in onPostExecute when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio262698 activity;

        // Do not update the UI from this method.  This happens on a background thread.
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean contentUpdated = false;

            // Only run if we have a playlist.  Only re-evaluate items in the playlist.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Read once per run, so preference changes apply from the next sync.
                boolean keepCacheFile = CachePreferences.isKeepCacheFileEnabled();
                boolean automaticDownloads = CachePreferences.isAutomaticDownloadEnabled();

                if (activity.playerService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // track counts as current.
                    boolean serviceIsActivityPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    final AudioItem currentAudioItem = serviceIsActivityPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
                    {
                        // Checked per track, so a cancel from onStop ends the loop at the next
                        // item.
                        if (isCancelled())
                        {
                            break;
                        }

                        final AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;

                            boolean isCurrentItem = audioItem.isSameItem(currentAudioItem);

                            if (activity.cacheService.contains(fromUri))
                            {
                                CacheItem item = activity.cacheService.getItem(fromUri);

                                // A downloaded mark is dropped when files are not to be kept or
                                // the file is gone, so the list no longer shows it as downloaded.
                                if (item.downloaded)
                                {
                                    // Drop the download when the file should not be kept or is missing
                                    if (!keepCacheFile || !activity.isCacheFileValid(fromUri))
                                    {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        contentUpdated = true;
                                    }
                                }

                                CacheItem.CACHE_STATE cacheState = item.state;
                                // Queued items start downloading only when automatic downloads are
                                // enabled; a PLAYING or STREAMING mark on any track other than the
                                // service's current one is reset to STOPPED.
                                if (automaticDownloads && cacheState == CacheItem.CACHE_STATE.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CACHE_STATE.PLAYING || cacheState == CacheItem.CACHE_STATE.STREAMING)
                                {
                                    // Only the current item of the service's playlist may be playing
                                    if (!serviceIsActivityPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CACHE_STATE.STOPPED);
                                        contentUpdated = true;
                                    }
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player leaves the
                            // status unchanged.
                            if (serviceIsActivityPlaylist && isCurrentItem)
                            {
                                if (activity.playerService.isPlaying())
                                {
                                    if (activity.playerService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CACHE_STATE.STREAMING);
                                        contentUpdated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CACHE_STATE.PLAYING);
                                        contentUpdated = true;
                                    }
                                }
                                else if (activity.playerService.isPaused())
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CACHE_STATE.PAUSED);
                                    contentUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The service does not exist
                    int trackCount = activity.playlist.size();
                    // Without the player service only the downloaded marks are checked; play
                    // states are not touched.
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        final AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;

                            if (activity.cacheService.contains(fromUri))
                            {
                                CacheItem item = activity.cacheService.getItem(fromUri);
                                if (item.downloaded)
                                {
                                    // Drop the download when the file should not be kept or is missing
                                    if (!keepCacheFile || !activity.isCacheFileValid(fromUri))
                                    {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        contentUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Causes onPostExecute() to be called
            return Boolean.valueOf(contentUpdated);
        }

        // Runs on the UI thread with the result of doInBackground()
        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean contentUpdated = (Boolean)result;
            // Redraws only when something changed and the task was not cancelled, so a task
            // cancelled in onStop does not touch the views.
            if (!isCancelled() && contentUpdated && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}

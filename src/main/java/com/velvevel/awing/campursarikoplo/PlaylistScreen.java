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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Base of the screens Audio262701, Audio262705 and Audio262706: an audio playlist with playback
 * controls, bound to AudioService while started. A track's context menu shows its info in dialog
 * 2, looked up while dialog 3 shows, through the screen's own helpers.
 */
public abstract class PlaylistScreen extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuBuilder
{
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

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
    protected String getActivityTitleForAnalytics(){ return getString(getTitleId()); }

    /**
     * The screen's title.
     */
    abstract int getTitleId();

    /**
     * The layout of a row of the list.
     */
    abstract int getRowLayoutId();

    /**
     * Makes the playlist, or asks for it; called from onCreate once the list is set up.
     */
    abstract void createPlaylist();

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(getTitleId());

        // Inflate the music controls
        final ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        controlsViewStub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated layout keeps the id its root view already has.
        controlsViewStub.setInflatedId(View.NO_ID);
        controlsViewStub.inflate();
        for (final int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next})
        {
            findViewById(id).setOnClickListener(this);
        }
        // These screens offer no shuffle, repeat or seeking, so those controls are hidden.
        for (final int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.time_current,
                R.id.seekbar, R.id.time_total})
        {
            findViewById(id).setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A lookup or a track info dialog that was showing is taken up again: Android shows the
        // dialog again, and onPrepareDialog fetches the pending item or fills in these texts.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        createPlaylist();

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no swatch, so the accent comes from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is set only while track info is being fetched.
        savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Tints the controls with swatchColor, or with the toolbar theme's text color for -1.
     */
    private void applyColors(final int swatchColor)
    {
        final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (swatchColor != -1)
        {
            accentColor = swatchColor;
        }
        else if (theme != 0)
        {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
        }
        for (final int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next})
        {
            final ImageView buttonImage = (ImageView)findViewById(id);
            if (buttonImage != null)
            {
                buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        final TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchColor)
    {
        applyColors(swatchColor);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            final Intent startService = new Intent("com.velvevel.awing.campursarikoplo.audio.action.START",
                    null, this, AudioService.class);
            startService.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvevel.awing.campursarikoplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, filter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Both flags are cleared so the next onStart binds again. A bind still waiting for its
        // connection, or one whose service disconnected, is released too.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling the track info task and clearing pendingItem and playerService keep a late
        // result or call from reaching this finished instance.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        playerService = null;
    }

    /**
     * Creates the adapter on first use and afterwards swaps the list into the existing one, so the
     * RecyclerView keeps a single adapter.
     */
    void refreshPlaylistAdapter()
    {
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayoutId()));
        }
        else
        {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    ///////////////////////////////////////////////////
    // Start of Playlist code
    ///////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    Playlist playlist;

    @Override
    public final void onTrackClick(final int clickedTrackIndex)
    {
        // The user clicked a track in the list; negative indexes are ignored.
        if (clickedTrackIndex >= 0)
        {
            playTrackAt(clickedTrackIndex);
        }
    }

    /**
     * Moves the playlist's current index first, even when nothing is played afterwards. Playback
     * starts only when the adapter has an item at trackIndex and playerService is set.
     */
    private void playTrackAt(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (selectedItem != null && playerService != null)
        {
            // Start this playlist
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoStart(false);

            // Start playing this track
            final Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
        }
    }

    private boolean isPlayingPlaylist()
    {
        if (playerService == null || playlist == null)
        {
            return false;
        }

        return playlist.isSamePlaylist(playerService.getPlaylist());
    }

    @Override
    public void onClick(final View view)
    {
        final int id = view.getId();
        // Hands this playlist to the service before playing its current track, or track 0 when
        // there is no playlist.
        if (id == R.id.play)
        {
            if (playerService != null)
            {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                final Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.velvevel.awing.campursarikoplo.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        }
        else if (id == R.id.pause)
        {
            if (playerService != null)
            {
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
            }
        }
        else if (id == R.id.prev || id == R.id.next)
        {
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the list's current index moves and the list is redrawn.
            if (isPlayingPlaylist())
            {
                startService(new Intent(id == R.id.prev ? playerService.getPreviousAction() : playerService.getNextAction(),
                        null, this, playerService.getClass()));
            }
            else if (playlist != null)
            {
                if (id == R.id.prev)
                {
                    playlist.previous();
                }
                else
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    //////////////////////////////////////////
    //   Context Menu
    //////////////////////////////////////////

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * The entry gets the track index as its item id and its action as its group id, and
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        if (item.getGroupId() != CONTEXT_MENU_GROUP_TRACK_INFO)
        {
            return super.onContextItemSelected(item);
        }
        if (playlist != null)
        {
            final AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null)
            {
                // onPrepareDialog for GETTING_INFO_DIALOG reads pendingItem and starts the fetch.
                pendingItem = audioItem;
                showDialog(GETTING_INFO_DIALOG);
            }
        }
        return true;
    }

    //////////////////////////////////////////
    //   Track info
    //////////////////////////////////////////

    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_INFO_DIALOG = 3;

    private View trackInfoView; // For track info dialog
    /**
     * The texts of the track info dialog. Audio262701's helpers keep them in fields of its own.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoLoader infoTask;
    boolean showingTrackInfo;

    /**
     * Fills the track info view from the screen's texts, through the method its helpers call for
     * that.
     */
    abstract void fillTrackInfoDialog();

    /**
     * The last URL whose status page was unusable, kept by the screen's stream status helper.
     */
    abstract String getLastBadUrl();

    /**
     * The screen's helper that answers the stream status lookup for audioItem.
     */
    abstract HttpInfoTask.PlaylistCallback createStatusCallback(AudioItem audioItem);

    /**
     * The screen's helper that answers the tag lookup (artist, album, year) for audioItem.
     */
    abstract TrackInfoCallback createTagCallback(AudioItem audioItem);

    /**
     * The screen's helper that shows audioItem's own title and description.
     */
    abstract Runnable createItemInfoTask(AudioItem audioItem);

    /**
     * The screen's helper that shows the error toast.
     */
    abstract Runnable createErrorTask();

    /**
     * Shows a live stream's status in the track info dialog. The dialog work is posted to handler,
     * which was created on the main thread along with the activity.
     */
    void showStreamInfo(final AudioItem audioItem, final StreamInfo trackInfo)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(GETTING_INFO_DIALOG);

                // StreamInfo.empty() stands for a failed download: only the item title shows, and
                // the empty shoutcast text hides that section.
                final String title;
                final String shoutcast;
                if (trackInfo == null || trackInfo == StreamInfo.empty())
                {
                    title = audioItem.title;
                    shoutcast = "";
                }
                else
                {
                    final String separator = System.getProperty("line.separator");
                    title = trackInfo.getSongTitle().length() > 0
                            ? audioItem.title + separator + separator + trackInfo.getSongTitle()
                            : audioItem.title;

                    // Five lines: online or offline (status 0 means offline), current listeners
                    // against unique ones, peak, maximum and bitrate.
                    shoutcast = (trackInfo.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + separator +
                            getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }

                prepareStreamInfo(title, shoutcast, audioItem.description);
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /**
     * Keeps a stream's texts for the track info dialog. Album, artist and year stay hidden for a
     * stream.
     */
    void prepareStreamInfo(final String title, final String shoutcast, final String description)
    {
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
        trackInfoDescription = description;
    }

    /**
     * True for a non-null URL that differs from the last one whose status page was unusable; a
     * null URL is never new.
     */
    private boolean hasNewTrack(final String url)
    {
        return url != null && !url.equals(getLastBadUrl());
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Kept in trackInfoView because onPrepareDialog fills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Closing by button or by cancel ends showingTrackInfo.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id)
                            {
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
                final ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;

                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling during a fetch stops the task, and pendingItem is dropped so
                        // no result shows, nor a lookup waiting for the playlist (resumeTrackInfo).
                        pendingItem = null;
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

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
     * Fills the track info view, when there is one: the title, falling back to
     * track_has_no_title, then each section, hidden when its text is empty.
     */
    void fillTrackInfoView(final String title, final String artist, final String album, final String year,
            final String shoutcast, final String description)
    {
        if (trackInfoView != null)
        {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
                    title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, year);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, description);
        }
    }

    /**
     * Opens the track info view, when there is one, at its top.
     */
    void scrollTrackInfoToTop()
    {
        if (trackInfoView != null)
        {
            trackInfoView.scrollTo(0, 0);
        }
    }

    private void showSection(final int headingId, final int lineId, final int textId, final String text)
    {
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                fillTrackInfoDialog();
            }
        }
        else if (id == GETTING_INFO_DIALOG)
        {
            // Get the info and show it when it comes back
            final AudioItem audioItem = pendingItem;
            if (audioItem == null)
            {
                // Nothing to look up: the progress dialog gives way to the error toast.
                handler.post(createErrorTask());
            }
            else if (audioItem.type.isLiveStream())
            {
                // Live streams are queried over HTTP, but only for a URL whose status page was not
                // found unusable; otherwise the status helper gets empty info at once.
                if (hasNewTrack(audioItem.uri))
                {
                    final HttpInfoTask httpTask = new HttpInfoTask(createStatusCallback(audioItem));
                    infoTask = httpTask;
                    httpTask.execute(new String[] {audioItem.uri});
                }
                else
                {
                    createStatusCallback(audioItem).onInfoLoaded(StreamInfo.empty());
                }
            }
            else if (audioItem.isAsset() && playlist == null)
            {
                // The asset folder comes with the playlist, which a rotated screen may not have
                // yet: resumeTrackInfo looks the track up once it comes.
            }
            else if (audioItem.isAsset())
            {
                final AssetInfoTask assetTask = new AssetInfoTask(createTagCallback(audioItem));
                infoTask = assetTask;
                try
                {
                    // Asset paths are relative to the playlist folder: folder "music" and uri
                    // "a.mp3" open "music/a.mp3".
                    String fileName = audioItem.uri;
                    final String folder = playlist.folder;
                    if (folder != null && !"".equals(folder))
                    {
                        fileName = folder + "/" + fileName;
                    }
                    final AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                    assetTask.execute(new AssetFileDescriptor[] {descriptor});
                }
                catch (final IOException e)
                {
                    // On a missing asset the dialog still moves on, showing the item's own title
                    // and description.
                    e.printStackTrace();
                    handler.post(createItemInfoTask(audioItem));
                }
            }
            else
            {
                final FileTrackInfoTask fileTask = new FileTrackInfoTask(createTagCallback(audioItem));
                infoTask = fileTask;
                fileTask.execute(new String[] {audioItem.uri});
            }
        }
    }

    /**
     * Looks up a bundled track that waited in onPrepareDialog for the playlist: the progress
     * dialog is made again, so onPrepareDialog runs now that the playlist is there.
     */
    void resumeTrackInfo()
    {
        if (pendingItem != null && infoTask == null)
        {
            removeDialog(GETTING_INFO_DIALOG);
            showDialog(GETTING_INFO_DIALOG);
        }
    }

    ///////////////////////////////////////////////////
    // Start of Playback code
    ///////////////////////////////////////////////////

    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // Extract the service from the binder and retain it for interaction
            playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            joinServicePlaylist();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Called with playerService set, when it connects and when the playlist manager delivers the
     * list. Then the controls show the service's state.
     */
    void joinServicePlaylist()
    {
        if (playlist != null)
        {
            final Playlist servicePlaylist = playerService.getPlaylist();
            // A non-empty service list that is the same playlist replaces the activity's own,
            // so both share the service's index and state. A different non-empty list is left
            // playing. A missing or empty one is replaced by this playlist.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    refreshPlaylistAdapter();
                }
            }
            else
            {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                playerService.setAutoStart(false);
            }
        }

        updatePlayButtons(playerService.isPlaying());
        if (isPlayingPlaylist())
        {
            setTrackTitle(playerService.getNowPlayingText());
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Updates the controls from the audio service broadcasts, unless the service is
            // playing another playlist.
            final String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.velvevel.awing.campursarikoplo.broadcast.STATE_CHANGED".equals(action))
                {
                    final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.STATE"));
                    updatePlayButtons(playerState == AudioService.PlaybackState.Preparing
                            || playerState == AudioService.PlaybackState.Playing);
                    if (playerState == AudioService.PlaybackState.Stopped)
                    {
                        setTrackTitle("");
                    }
                    // Every state change redraws the list so the rows follow the current track.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                else if ("com.velvevel.awing.campursarikoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    final String nowPlaying = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.NOW_PLAYING_TEXT");
                    setTrackTitle(nowPlaying == null || nowPlaying.length() == 0 ? getString(R.string.no_track) : nowPlaying);
                }
                else if ("com.velvevel.awing.campursarikoplo.broadcast.ERROR".equals(action))
                {
                    final String errorTitle = intent.getStringExtra("com.velvevel.awing.campursarikoplo.extra.ERROR_MESSAGE");
                    if (errorTitle != null)
                    {
                        setTrackTitle(errorTitle);
                    }
                }
            }
        }
    }

    AudioService playerService;
    private final Handler handler = new Handler();
    private int accentColor = 0xdfffffff;

    private void setTrackTitle(final String message)
    {
        ((TextView)findViewById(R.id.track_title)).setText(message);
    }

    private void updatePlayButtons(final boolean isPlaying)
    {
        // Pause shows only while this list is playing. Play shows otherwise, including while
        // another list plays.
        final boolean playVisible = !isPlaying || !isPlayingPlaylist();
        findViewById(R.id.play).setVisibility(playVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.pause).setVisibility(playVisible ? View.GONE : View.VISIBLE);
    }
}

package com.velvevel.awing.campursarikoplo;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * The player service. The screens bind it, hand it their playlist and send it intents; it plays
 * the playlist's tracks through MediaPlayer (bundled assets from the playlist's folder, files,
 * URLs and live streams) and tells every screen what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.velvevel.awing.campursarikoplo.audio.action.";
    private static final String BROADCAST = "com.velvevel.awing.campursarikoplo.broadcast.";
    private static final String EXTRA = "com.velvevel.awing.campursarikoplo.extra.";

    /**
     * Where, in milliseconds, the next track that the service prepares starts; used once.
     */
    public int startPosition;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    /** The track that the player holds, which stays when the playlist is replaced. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /** Whether the track being prepared starts once ready; else it waits, paused. */
    private boolean autoStart;
    /** The PLAYER_TYPE of the last intent, passed on with each state. */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist == null ? -1 : playlist.getCurrentIndex());
            // Play on the paused track resumes it; any other track starts from its beginning.
            if (isPaused() && playlist != null && AudioItem.same(playlist.getItem(index), currentItem)) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action) || (ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            autoStart = false;
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action) && isPaused()
                && AudioItem.same(currentItem, intent.getParcelableExtra(EXTRA + "AUDIO_ITEM"))) {
            resume();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Prepares the playlist's track at the index and makes it current; an index outside the list
     * does nothing.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        autoStart = true;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final AssetFileDescriptor asset = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        if (autoStart) {
            resume();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * At a track's end the playlist moves on by its repeat mode; with repeat off, the end of the
     * list stops playback.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        advance(Playlist.AdvanceReason.AUTOMATIC);
    }

    private void advance(Playlist.AdvanceReason reason) {
        if (playlist == null) {
            stop();
            return;
        }
        final int index = playlist.getCurrentIndex();
        playlist.next(reason);
        if (playlist.getCurrentIndex() == index && getRepeatMode() == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    /**
     * A track that cannot be opened, prepared or played stops the player and is reported.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, currentItem.title)));
        return true;
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        autoStart = false;
        release();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist records the state too, so that a screen can save it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is prepared, playing or paused, so it has a position and a duration.
     */
    public boolean hasTrack() {
        return isPlaying() || isPaused();
    }

    /**
     * The current track comes from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && URLUtil.isNetworkUrl(currentItem.uri);
    }

    public String getNowPlayingText() {
        return currentItem == null ? "" : currentItem.title;
    }

    /**
     * The position in milliseconds, or -1 with no track.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 with no track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * The repeat and play modes are the playlist's.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null || playlist.repeatMode == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist == null || playlist.playMode == null ? Playlist.PlayMode.SEQUENTIAL : playlist.playMode;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}

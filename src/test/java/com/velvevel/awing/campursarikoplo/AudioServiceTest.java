/*
 * Drives AudioService under Robolectric the way a screen does. Setup registers fake media for a
 * bundled asset and a URL and binds the service. Each test then hands over a two-track playlist
 * and sends action intents through onStartCommand. It reads back the broadcasts the service sent,
 * each cut down to a short string. Playback time moves only when the main looper is idled, so
 * track ends, repeats and scheduled errors all happen inside elapse. The last two tests cover
 * InterstitialHelperBase: when its after-ad action runs, and the pause and resume intents it
 * starts on the player service.
 */
package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player service as a screen drives it, and the audio pause around an interstitial ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action and extra the service reads or sends is this prefix plus a short name, so all
     * intents here are built and read through it.
     */
    private static final String P = "com.velvevel.awing.campursarikoplo.";
    /**
     * This URL is only a key into the media registered with ShadowMediaPlayer in bind.
     */
    private static final String TRACK = "http://localhost:26270/track.wav";
    private AudioService service;

    /**
     * Registers the two sources (the bundled tone lasts 1 s, the URL 2 s) and binds the service
     * with the START intent.
     */
    @Before
    public void bind() throws IOException {
        // ShadowMediaPlayer keys a file-descriptor source by a string. This transform makes that
        // key depend only on the offset, so the descriptor opened here and the one the service
        // opens for the same asset find the same media info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = app().getAssets().openFd("Audio262698/tone.amr")) {
            // MediaInfo takes the duration and the preparation delay: the tone lasts 1000 ms and
            // prepares at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()), new MediaInfo(1000, 0));
        }
        // The 2000 ms duration is what getDuration reports while this track plays, and the elapse
        // steps in the repeat test are sized against it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new MediaInfo(2000, 0));
        Intent start = new Intent(P + "audio.action.START", null, app(), AudioService.class);
        // Player type 0 is checked again on the Playing broadcast in the first test.
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The test drives the instance held by the binder's serviceRef, not the controller's own,
        // so it acts on the same object a bound screen would.
        service = (AudioService) ((ServiceBinder<?>) created.onBind(start)).serviceRef.get();
    }

    /**
     * A two-track playlist, the bundled tone and a URL, handed over as a screen does.
     */
    private Playlist handOver(String secondUri, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio262698/playlist", "List");
        builder.repeatMode = repeatMode;
        // The four arrays are read in parallel, one element per track: index 0 is the asset
        // tone.amr titled Tone, index 1 is secondUri titled Track.
        Playlist playlist = builder.addTracks(new String[] {"tone.amr", secondUri},
                new String[] {"Tone", "Track"}, new String[] {"", ""}, new String[] {"asset", "file"}).build();
        service.setPlaylist(playlist);
        service.startPosition = 0;
        // Autostart is turned off so nothing plays before a test sends play.
        service.setAutoStart(false);
        return playlist;
    }

    /**
     * Start id 1 is reused for every command. Idling the main looper afterwards runs whatever the
     * service posted there before the test asserts.
     */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    /**
     * idleFor moves the looper clock that ShadowMediaPlayer uses, so playback position and
     * completion advance by this many milliseconds.
     */
    private static void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The broadcasts so far, each as its action's last word and its extras: a state with its item.
     */
    private static List<String> broadcasts() {
        // A state broadcast becomes its action's last word, the state and the item title, such as
        // "STATE_CHANGED Playing Track". A seek becomes "POSITION_CHANGED 500".
        List<String> names = new ArrayList<>();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            // Every broadcast must carry the default category, or the test fails here.
            assertTrue(sent.hasCategory(Intent.CATEGORY_DEFAULT));
            // The item is only read when a STATE extra is present, so a null item on other
            // broadcasts is never dereferenced.
            AudioItem item = sent.getParcelableExtra(P + "extra.CURRENT_ITEM");
            names.add(sent.getAction().replaceAll(".*\\.", "")
                    + (sent.hasExtra(P + "extra.STATE") ? " " + sent.getStringExtra(P + "extra.STATE") + " " + item.title : "")
                    + (sent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? " " + sent.getStringExtra(P + "extra.NOW_PLAYING_TEXT") : "")
                    + (sent.hasExtra(P + "extra.SEEK_POSITION") ? " " + sent.getIntExtra(P + "extra.SEEK_POSITION", -1) : "")
                    + (sent.hasExtra(P + "extra.ERROR_MESSAGE") ? " " + sent.getStringExtra(P + "extra.ERROR_MESSAGE") : ""));
        }
        return names;
    }

    private static String lastBroadcast() {
        List<String> names = broadcasts();
        // Throws when nothing has been broadcast yet, because the index becomes -1.
        return names.get(names.size() - 1);
    }

    @Test
    public void playPausesAndResumesTheTrackAtTheIndex() {
        Playlist playlist = handOver(TRACK, Playlist.RepeatMode.OFF);
        play(1);
        // A play on a fresh track sends exactly these four broadcasts in this order, with
        // Preparing before Playing.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track", "STATE_CHANGED Preparing Track",
                "STATE_CHANGED Playing Track"), broadcasts());
        // Index 3 is the Playing broadcast, which must echo the player type from bind.
        assertEquals(0, shadowOf(app()).getBroadcastIntents().get(3).getIntExtra(P + "extra.PLAYER_TYPE", -1));
        // The URL track counts as streaming; the next test shows the bundled tone does not.
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasTrack());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(2000, service.getDuration());

        service.seekTo(500);
        assertEquals("POSITION_CHANGED 500", lastBroadcast());
        send(new Intent(service.getPauseAction()));
        assertEquals("STATE_CHANGED Paused Track", lastBroadcast());
        // Pause keeps the position reached by the seek.
        assertEquals(500, service.getCurrentPosition());
        // Play on the paused track resumes it where it was.
        play(1);
        assertEquals("STATE_CHANGED Playing Track", lastBroadcast());
        assertEquals(500, service.getCurrentPosition());

        send(new Intent(service.getStopAction()));
        assertTrue(service.isStopped());
        // Once stopped, the service reports -1 as the duration.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        handOver(TRACK, Playlist.RepeatMode.OFF);
        play(0);
        assertEquals("STATE_CHANGED Playing Tone", lastBroadcast());
        assertFalse(service.isStreaming());
        send(new Intent(service.getNextAction()));
        assertEquals("STATE_CHANGED Playing Track", lastBroadcast());
        send(new Intent(service.getPreviousAction()));
        assertEquals("STATE_CHANGED Playing Tone", lastBroadcast());
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesWhatPlays() {
        Playlist playlist = handOver(TRACK, Playlist.RepeatMode.OFF);
        play(0);
        // 1100 ms passes the tone's 1000 ms end. With repeat OFF the next track starts; 2100 ms
        // more passes that track's end, and as the last track it stops.
        elapse(1100);
        assertEquals("STATE_CHANGED Playing Track", lastBroadcast());
        elapse(2100);
        assertEquals("STATE_CHANGED Stopped Track", lastBroadcast());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        elapse(2100);
        // ONE_TRACK replays the same track after its end: it goes through Preparing and Playing
        // again and the index stays 1.
        assertEquals(List.of("STATE_CHANGED Preparing Track", "STATE_CHANGED Playing Track"),
                broadcasts().subList(broadcasts().size() - 2, broadcasts().size()));
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track back to the first, the tone.
        elapse(2100);
        assertEquals("STATE_CHANGED Playing Tone", lastBroadcast());
    }

    @Test
    public void aSourceThatFailsIsReportedAndStops() {
        String missing = "http://localhost:26270/missing.wav";
        // addException makes setting this source throw, which the service reports as an error
        // broadcast after a Stopped state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such file"));
        handOver(missing, Playlist.RepeatMode.OFF);
        play(1);
        assertEquals("ERROR Unable to play Track", lastBroadcast());
        assertEquals("STATE_CHANGED Stopped Track", broadcasts().get(broadcasts().size() - 2));

        // A source that fails while it plays.
        MediaInfo failing = new MediaInfo(2000, 0);
        // Schedules a player error at 500 ms, so elapsing 600 ms fires it. With ALL_TRACKS set,
        // the service still stops instead of moving on.
        failing.scheduleErrorAtOffset(500, 1, 0);
        // Registering TRACK again replaces the 2000 ms info from bind with the failing one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), failing);
        handOver(TRACK, Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        elapse(600);
        assertEquals("ERROR Unable to play Track", lastBroadcast());
        assertTrue(service.isStopped());
    }

    /**
     * A stand-in for an ad network's helper: an ad in the given state, shown or not.
     */
    private static class Helper extends InterstitialHelperBase {
        /**
         * adState is what getAdState returns; shows answers showAd, isAdDisplayed and isAdReady
         * alike.
         */
        int adState;
        boolean shows;

        @Override
        protected void loadAd() {
        }

        @Override
        protected boolean showAd(Activity activity) {
            return shows;
        }

        @Override
        protected boolean isAdDisplayed() {
            return shows;
        }

        @Override
        protected boolean isAdReady(Activity activity) {
            return shows;
        }

        @Override
        protected int getAdState() {
            return adState;
        }
    }

    @Test
    public void theActionRunsOnceWhenNoAdShowsOrAfterTheAdIsDismissed() {
        // A one-element array lets the lambdas count runs.
        int[] runs = new int[1];
        Helper helper = new Helper();
        helper.adState = AdState.NOT_LOADED;
        // With no ad loaded, showInterstitial returns false and runs the action at once.
        assertFalse(helper.showInterstitial(null, () -> runs[0]++));
        assertEquals(1, runs[0]);
        // An ad still loading is passed over: the action runs and no ad shows after it
        helper.adState = AdState.LOADING;
        helper.shows = true;
        assertFalse(helper.showInterstitial(null, () -> runs[0]++));
        assertEquals(2, runs[0]);

        helper.adState = AdState.SHOWING;
        helper.shows = true;
        // A showing ad returns true and holds the action back until dismissal.
        assertTrue(helper.showInterstitial(null, () -> runs[0]++));
        assertEquals(2, runs[0]);
        helper.onAdDismissed();
        // A second dismissal does not run the action again: the count stays at 3.
        helper.onAdDismissed();
        assertEquals(3, runs[0]);
    }

    @Test
    public void playbackPausesForAnAdAndResumesAfterIt() {
        handOver(TRACK, Playlist.RepeatMode.OFF);
        play(1);
        InterstitialHelperBase.startAudioService(app());
        // startAudioService only starts an intent; the test takes it from the started services and
        // delivers it to the service by hand.
        send(shadowOf(app()).getNextStartedService());
        assertEquals("STATE_CHANGED Paused Track", lastBroadcast());

        InterstitialHelperBase.resumePlayback();
        send(shadowOf(app()).getNextStartedService());
        assertEquals("STATE_CHANGED Playing Track", lastBroadcast());
    }
}

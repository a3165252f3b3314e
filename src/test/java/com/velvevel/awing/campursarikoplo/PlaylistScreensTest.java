package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.FEED_EPISODE_1;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.FEED_EPISODE_2;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three screens Audio262701, Audio262705 and Audio262706 as a user drives them from the
 * launcher: the list, playback through AudioService, and the track info that each screen's own
 * helpers answer.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    private static final String P = "com.velvevel.awing.campursarikoplo.";
    private static final String TRACK = "http://localhost:26270/track.wav";
    private static final String STREAM = "http://localhost:26270/stream";

    /** Each screen, its title, its rows and the row of its track with tags (bundled or a file). */
    @Parameters(name = "Audio{0,number,#}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {262701, "Playlist 4", "Episode 1, Episode 2, Download", 2},
                new Object[] {262705, "Playlist 7", "Bundled tone, Live radio", 0},
                new Object[] {262706, "Playlist 8", "Episode 1, Episode 2, Bundled tone", 2});
    }

    private final int screen;
    private final String title;
    private final String rows;
    private final int taggedRow;
    private final PlaylistTestSupport support = new PlaylistTestSupport();
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private AndromoActivity activity;

    public PlaylistScreensTest(int screen, String title, String rows, int taggedRow) {
        this.screen = screen;
        this.title = title;
        this.rows = rows;
        this.taggedRow = taggedRow;
    }

    /**
     * Serves the feed and a stream's status page, registers every source's media and tags, and
     * makes the player service the one that the screens bind.
     */
    @Before
    public void setUp() throws Exception {
        support.startFeedServer(true);
        support.server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Song on air</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        List<DataSource> sources = new ArrayList<>();
        for (String folder : new String[] {"Audio262705", "Audio262706"}) {
            try (AssetFileDescriptor asset = app().getAssets().openFd(folder + "/tone.amr")) {
                sources.add(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
            }
        }
        for (String uri : new String[] {TRACK, STREAM, FEED_EPISODE_1, FEED_EPISODE_2}) {
            sources.add(DataSource.toDataSource(uri));
        }
        for (DataSource source : sources) {
            ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        support.stopFeedServer();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private boolean expandable() {
        return screen != 262705;
    }

    /**
     * Opens the screen by its row in the launcher and, for an expandable list, runs the playlist
     * manager for what the screen asks of it, as many times as given.
     */
    @SuppressWarnings("unchecked")
    private void open(int managerRuns) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(
                Arrays.asList(262698, 262699, 262700, 262701, 262702, 262703, 262705, 262706).indexOf(screen));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
        activity = (AndromoActivity) controller.get();
        runManager(managerRuns);
    }

    /** Runs the playlist manager for what the screen asked of it, as many times as given. */
    private void runManager(int runs) throws Exception {
        for (int i = 0; i < runs; i++) {
            idle();
            Class<? extends IntentService> manager = Class.forName(P + "Audio" + screen + "_PlaylistManager")
                    .asSubclass(IntentService.class);
            PlaylistTestSupport.run(manager, nextStarted(manager));
        }
        idle();
    }

    /**
     * Turns the screen and, for an expandable list, runs the manager for the save and the load
     * that the turn asks of it. Robolectric's recreate() restores no managed dialog, so this does
     * Android's part: the new screen shows again the dialogs that were showing.
     */
    private void rotate() throws Exception {
        List<Integer> showing = new ArrayList<>();
        for (int id : new int[] {2, 3}) {
            Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
            }
        }
        activity = (AndromoActivity) controller.recreate().get();
        for (int id : showing) {
            activity.showDialog(id);
        }
        runManager(expandable() ? 2 : 0);
    }

    private void open() throws Exception {
        open(expandable() ? 2 : 0);
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private AudioItem item(int index) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private String rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(i) != null; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
        }
        return String.join(", ", titles);
    }

    private String text(View view, int id) {
        TextView textView = (TextView) view.findViewById(id);
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "-";
    }

    /** The next intent that the screens sent the service, skipping those sent others; or null. */
    private static Intent nextStarted(Class<?> service) {
        for (Intent sent; (sent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service.getName().equals(sent.getComponent().getClassName())) {
                return sent;
            }
        }
        return null;
    }

    /** Clicks the control (none for 0) and hands the intents that the screen sent the player to it. */
    private void click(int id) {
        if (id != 0) {
            activity.findViewById(id).performClick();
        }
        for (Intent sent; (sent = nextStarted(AudioService.class)) != null; ) {
            service.onStartCommand(sent, 0, 1);
        }
        idle();
    }

    private String controls() {
        return text(activity, R.id.track_title) + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                ? " (pause)" : " (play)");
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row of the bold title, -1 for none. */
    private int boldRow() {
        for (int i = 0; row(i) != null; i++) {
            Typeface typeface = ((TextView) row(i).findViewById(R.id.title_text)).getTypeface();
            if (typeface != null && typeface.getStyle() == Typeface.BOLD) {
                return i;
            }
        }
        return -1;
    }

    /** The names of the music controls shown. */
    private String shownControls() {
        List<String> names = new ArrayList<>();
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total,
                R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            if (activity.findViewById(id).isShown()) {
                names.add(activity.getResources().getResourceEntryName(id));
            }
        }
        return String.join(", ", names);
    }

    /**
     * Long-presses the row, picks "Track info" and waits for the track info dialog; dialog 3
     * shows while the lookup runs. Returns the dialog's title, artist, album, year, stream and
     * description lines, "-" for each one hidden.
     */
    private String trackInfo(int index) throws Exception {
        askTrackInfo(index);
        return shownTrackInfo();
    }

    /** Long-presses the row and picks "Track info": dialog 3 shows while the lookup runs. */
    private void askTrackInfo(int index) {
        row(index).performLongClick();
        ShadowAlertDialog contextMenu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(item(index).title, contextMenu.getTitle().toString());
        contextMenu.clickOnItem(0);
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /** Waits for the lookup's end and returns the lines of the track info dialog, as trackInfo. */
    private String shownTrackInfo() throws Exception {
        for (int tries = 0; tries < 200 && shadowOf(activity).getDialogById(3) != null; tries++) {
            Thread.sleep(20);
            idle();
        }
        // Robolectric's removeDialog forgets dialog 3 without dismissing it.
        Dialog info = shadowOf(activity).getDialogById(2);
        if (shadowOf(activity).getDialogById(3) != null || info == null || !info.isShowing()) {
            fail("no track info dialog");
        }
        View view = info.findViewById(R.id.scrollview);
        return text(view, R.id.title_text) + " | " + text(view, R.id.artist_text) + " | " + text(view, R.id.album_text)
                + " | " + text(view, R.id.year_text) + " | " + text(view, R.id.shoutcast_text).replace("\n", "; ")
                + " | " + text(view, R.id.description_text);
    }

    @Test
    public void opensFromTheLauncherWithItsTitleAndShowsItsTracks() throws Exception {
        open();
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        assertEquals(rows, rowTitles());
        if (expandable()) {
            // Expanded from the feed and saved; the next visit loads the saved copy and saves it again.
            assertTrue(new File(app().getFilesDir(), "Audio" + screen + "_playlist.json").exists());
            open(1);
            assertEquals(rows, rowTitles());
            assertTrue(nextStarted(Class.forName(P + "Audio" + screen + "_PlaylistManager")).getAction().endsWith(".SAVE"));
        }
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsDriveThePlayer() throws Exception {
        open();
        // No shuffle, repeat or seeking here: only the controls that drive the player show.
        assertEquals("track_title, prev, play, next", shownControls());
        String first = item(0).title;
        String second = item(1).title;
        row(0).performClick();
        click(0);
        assertTrue(service.isPlaying());
        assertEquals(first + " (pause)", controls());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(first + " (play)", controls());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(second + " (pause)", controls());
        click(R.id.prev);
        assertEquals(first + " (pause)", controls());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void rotationWhileATrackPlaysKeepsPauseAndTheTitleAndTheBoldRowFollowsNext() throws Exception {
        open();
        row(0).performClick();
        click(0);
        rotate();
        assertEquals(item(0).title + " (pause)", controls());
        assertEquals(0, boldRow());
        click(R.id.next);
        assertEquals(item(1).title + " (pause)", controls());
        assertEquals(1, boldRow());
    }

    @Test
    public void rotationDuringTheLookupOrWithTheTrackInfoOpenBringsItBackFilled() throws Exception {
        open();
        AudioItem tagged = item(taggedRow);
        String info = tagged.title + " | Band | Album | 1999 | - | " + tagged.description;
        // Turned during the lookup (Audio262706's bundled track waits for the list the manager loads)
        askTrackInfo(taggedRow);
        rotate();
        assertEquals(info, shownTrackInfo());
        // and with the dialog open
        rotate();
        assertEquals(info, shownTrackInfo());
    }

    @Test
    public void trackInfoOfATrackWithTagsShowsThem() throws Exception {
        open();
        AudioItem tagged = item(taggedRow);
        assertEquals(tagged.title + " | Band | Album | 1999 | - | " + tagged.description, trackInfo(taggedRow));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        open();
        // Not every screen's arrays hold a live stream: the first row becomes one.
        AudioItem stream = item(0);
        stream.type = AudioItem.TrackType.STREAM;
        stream.uri = STREAM;
        assertEquals(stream.title + "\n\nSong on air | - | - | - | Stream online; Listeners: 12 (9 unique); Peak listeners: 40;"
                + " Max listeners: 100; Bitrate: 128 kbps | " + stream.description, trackInfo(0));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheItemsOwnTitleAndDescription() throws Exception {
        open();
        AudioItem missing = item(0);
        missing.type = AudioItem.TrackType.ASSET;
        missing.uri = "missing.amr";
        assertEquals(missing.title + " | - | - | - | - | " + missing.description, trackInfo(0));
    }
}

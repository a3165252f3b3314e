package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the playlist screens' tests: it serves the feed, the live stream's status
 * page (7.html) and the episodes on localhost:26270, registers the media that the player and the
 * tag lookups read, binds the screens to real AudioService and AudioCacheService instances, runs
 * each service a screen starts as the system would, and drives the launcher, rows and menus as a
 * user does. It holds the checks of the jobs that every screen has; each screen's test calls them with
 * the rows and texts of its own list.
 */
class ScreenTestSupport {
    private static final String P = "com.velvevel.awing.campursarikoplo.";
    static final String STREAM = "http://localhost:26270/stream";
    /** The downloadable track of the other screens' lists. */
    static final String TRACK = "http://localhost:26270/track.wav";
    static final byte[] EPISODE = new byte[4096];

    final PlaylistTestSupport feed = new PlaylistTestSupport();
    /** The body of the stream's status page. */
    String statusPage = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
    int statusRequests;
    AudioService player;
    AudioCacheService cache;
    /** Each service intent the screens started, in order. */
    final List<Intent> started = new ArrayList<>();
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity screen;
    /** The titles of the screen's rows, in order. */
    List<String> tracks;

    /**
     * Serves the pages and the downloads (episode 1, track.wav), registers the bundled tone of the asset folder (1 s, tagged Band, Album,
     * 1999) and the network tracks (2 s), and makes the services ready to bind.
     */
    private void start(String folder) throws Exception {
        feed.startFeedServer(true);
        feed.server.createContext("/7.html", exchange -> {
            statusRequests++;
            respond(exchange, statusPage.getBytes(StandardCharsets.UTF_8));
        });
        feed.server.createContext("/episode1.wav", exchange -> respond(exchange, EPISODE));
        feed.server.createContext("/track.wav", exchange -> respond(exchange, EPISODE));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = app().getAssets().openFd(folder + "/tone.amr")) {
            DataSource tone = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaPlayer.addMediaInfo(tone, new MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        for (String url : new String[] {PlaylistTestSupport.FEED_EPISODE_1, PlaylistTestSupport.FEED_EPISODE_2, STREAM, TRACK}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(2000, 0));
        }
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screens bind the cache with a plain intent, the player with the intents of its actions
        Intent bindCache = new Intent(app(), AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                bindCache.getComponent(), cache.onBind(bindCache));
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                player.onBind(new Intent(app(), AudioService.class)));
    }

    void stop() {
        feed.stopFeedServer();
    }

    /**
     * Serves the screen's media, taps its title in the launcher and starts it; services not run.
     */
    void open(Class<? extends AndromoActivity> screenClass, List<String> tracks) throws Exception {
        start(screenClass.getSimpleName());
        controller = launch(screenClass);
        screen = controller.get();
        this.tracks = tracks;
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Taps the screen's title in the launcher and starts the screen it opens; services not run.
     */
    private static <T extends Activity> ActivityController<T> launch(Class<T> screenClass) {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((android.app.ListActivity) launcher).getListView();
        String title = launcher.getString(app().getResources().getIdentifier(
                screenClass.getSimpleName() + "_activity_title", "string", app().getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screenClass, intent).setup();
    }

    /**
     * Runs the services started so far, and those they start, until none is left.
     */
    @SuppressWarnings("unchecked")
    void pump() throws Exception {
        for (Intent intent = next(); intent != null; intent = next()) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) { // the host lists the cache's bind intent too
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                PlaylistTestSupport.run((Class<IntentService>) Class.forName(name), intent);
            }
        }
    }

    private static Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedService();
    }

    /** Runs the main thread until the condition holds, for work on background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The titles the list's rows show. */
    List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    /** The track of the row. */
    AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    /** Makes the row the live stream. */
    void makeLiveStream(int row) {
        item(row).type = AudioItem.TrackType.STREAM;
        item(row).uri = STREAM;
    }

    /** Long-presses the row and returns the titles of its context menu. */
    List<String> contextMenu(int row) {
        list().getChildAt(row).performLongClick();
        List<String> titles = new ArrayList<>();
        for (CharSequence item : items()) {
            titles.add(item.toString());
        }
        return titles;
    }

    private static CharSequence[] items() {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = new CharSequence[menu.getListView().getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = ((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle();
        }
        return items;
    }

    /** Long-presses the row and chooses the item of its context menu, as a user does. */
    void chooseFromContextMenu(int row, String title) throws Exception {
        List<String> titles = contextMenu(row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toolbar's options menu item with this id, null when the screen has none. */
    MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Chooses the toolbar's options menu item with this id. */
    boolean chooseOption(int id) {
        return screen.onOptionsItemSelected(option(id));
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    void play(int row) throws Exception {
        pump();
        list().getChildAt(row).performClick();
        pump();
    }

    boolean showing(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the track info dialog and returns the texts it shows, hidden sections left out. */
    String trackInfo() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            View view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                texts.append(((TextView) view).getText()).append('|');
            }
        }
        return texts.toString();
    }

    // The jobs of every screen, each checked through the screen's own rows

    void launcherOpensTheScreenWithItsTracks(String title) throws Exception {
        pump();
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
        assertEquals(tracks, rows());
    }

    /** A tap on the row plays its track, at this address, and the controls show it. */
    void tapPlaysTheTrack(int row, String uri) throws Exception {
        play(row);
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        assertEquals(tracks.get(row), text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(showing(R.id.pause));
        assertFalse(showing(R.id.play));
    }

    /** Plays the row, pauses, goes to the next row and back. */
    void pauseNextAndPreviousDriveThePlayer(int row) throws Exception {
        play(row);
        tap(R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(showing(R.id.play));

        tap(R.id.next);
        assertTrue(player.isPlaying());
        assertEquals(tracks.get(row + 1), text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(tracks.get(row), text(R.id.track_title));
        assertEquals(row, player.getPlaylist().getCurrentIndex());
    }

    void shuffleAndRepeatButtonsStoreTheirModesAndSaySo() throws Exception {
        pump();
        SharedPreferences modes = screen.getSharedPreferences(P + "AudioActivity", 0);
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    }

    /** Plays the row and shares from the options menu: the text shared. */
    void shareOptionSharesTheTrackPlaying(int row, String shared) throws Exception {
        play(row);
        assertTrue(chooseOption(R.id.share));
        assertEquals(shared, sharedText());
    }

    void stopOptionStopsThePlayer(int row) throws Exception {
        play(row);
        assertTrue(chooseOption(R.id.stop));
        pump();
        assertTrue(player.isStopped());
        assertTrue(showing(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    void refreshOptionExpandsTheListThroughItsManager() throws Exception {
        pump();
        started.clear();
        MenuItem refresh = option(R.id.refresh);
        assertTrue(chooseOption(R.id.refresh));
        assertNotNull(refresh.getActionView());

        pump();
        assertEquals(P + screen.getClass().getSimpleName() + ".PlaylistManager.action.EXPAND",
                started.get(0).getAction());
        assertNull(refresh.getActionView());
        assertEquals(tracks.size(), list().getAdapter().getItemCount());
    }

    void preferencesOptionOpensThePreferences() throws Exception {
        pump();
        assertTrue(chooseOption(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Up, the toolbar's navigation button, leads back to the launcher and closes the screen. */
    void upLeadsToTheLauncher() throws Exception {
        pump();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The row of the bundled tone. */
    void trackInfoOfTheBundledTrackShowsItsTags(int row) throws Exception {
        pump();
        chooseFromContextMenu(row, "Track info");
        assertEquals("Bundled tone|Band|Album|1999|A short tone bundled with the app.|", trackInfo());
    }

    /** The row of a live stream, and the description of its track. */
    void trackInfoOfTheLiveStreamShowsItsStatus(int row, String description) throws Exception {
        pump();
        chooseFromContextMenu(row, "Track info");
        assertEquals(tracks.get(row) + "\n\nBand - Song|Stream online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps|" + description + "|", trackInfo());
    }

    /** The row of a live stream, and the description of its track. */
    void streamWithNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain(int row, String description) throws Exception {
        statusPage = "<html><body>No status here</body></html>";
        pump();
        chooseFromContextMenu(row, "Track info");
        assertEquals(tracks.get(row) + "|" + description + "|", trackInfo());
        chooseFromContextMenu(row, "Track info");
        assertEquals(tracks.get(row) + "|" + description + "|", trackInfo());
        assertEquals(1, statusRequests);
    }

    /** Gives the bundled tone's row a file that the assets lack and asks for its track info. */
    void openTrackInfoOfAMissingAsset(int row) throws Exception {
        pump();
        item(row).uri = "missing.amr";
        chooseFromContextMenu(row, "Track info");
    }

    void trackInfoOfAMissingAssetShowsTheTracksOwnTexts(int row) throws Exception {
        openTrackInfoOfAMissingAsset(row);
        assertEquals("Bundled tone|A short tone bundled with the app.|", trackInfo());
    }

    /** The bundled tone's row, the menu item and the type of system sound that it sets. */
    void setAsSoundWithPermissionsReachesSetRingtoneService(int row, String choice, int type) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pump();
        chooseFromContextMenu(row, choice);
        pump();

        Intent sent = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        assertEquals("Bundled tone", ((AudioItem) sent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals(screen.getClass().getSimpleName(), sent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertEquals(type, sent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app(), type));
    }

    /** Shares the row from its context menu: the text shared, with what the feed tells of a feed episode. */
    void shareTrackSharesItsTitleAndAddress(int row, String shared) throws Exception {
        pump();
        chooseFromContextMenu(row, "Share track");
        assertEquals(shared, sharedText());
    }

    /** The bundled tone's row (nothing to download), and the row of a network track and its address. */
    void downloadPutsTheTrackInTheCacheAndDeleteRemovesIt(int assetRow, int row, String uri) throws Exception {
        pump();
        assertFalse(contextMenu(assetRow).contains("Download"));
        chooseFromContextMenu(row, "Download");
        pump();
        assertTrue(cache.isDownloaded(uri));
        File file = new File(cache.getPath(uri));
        assertArrayEquals(EPISODE, Files.readAllBytes(file.toPath()));

        chooseFromContextMenu(row, "Delete download");
        waitFor(() -> !file.exists());
        assertFalse(cache.isDownloaded(uri));
    }

    /** The row of a network track and its address. */
    void downloadAndPlayPlaysTheTrackOnceItIsInTheCache(int row, String uri) throws Exception {
        pump();
        chooseFromContextMenu(row, "Download and play");
        pump();
        assertTrue(new File(cache.getPath(uri)).exists());
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
    }

    /** The bundled tone's row, and the row of a network track and its address. */
    void downloadPlayModeDownloadsATappedTrackBeforePlayingItAndPlaysTheBundledOneAtOnce(int assetRow, int row, String uri)
            throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        controller.pause().stop().restart().start().resume(); // back from the preferences
        pump();
        started.clear();
        play(row);
        assertEquals(FileDownloader.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(new File(cache.getPath(uri)).exists());
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);

        started.clear();
        play(assetRow);
        assertEquals(AudioService.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(player.isPlaying());
        assertEquals(tracks.get(assetRow), player.getCurrentItem().title);
    }

    /** The row of a network track and its address. */
    void restartDropsTheDownloadMarkOfAVanishedFile(int row, String uri) throws Exception {
        pump();
        chooseFromContextMenu(row, "Download");
        pump();
        assertTrue(new File(cache.getPath(uri)).delete());

        controller.pause().stop().restart().start().resume();
        pump();
        waitFor(() -> !cache.isDownloaded(uri));
    }

    /** Plays the first row, shows the track info of the second, and turns the screen. */
    void rotationKeepsTheTrackPlayingAndTheTrackInfoShowing(int row, int infoRow) throws Exception {
        play(row);
        chooseFromContextMenu(infoRow, "Track info");
        String info = trackInfo();

        screen = controller.recreate().get();
        pump();
        assertEquals(tracks.get(row), text(R.id.track_title));
        assertTrue(showing(R.id.pause));
        assertEquals(tracks, rows());
        assertEquals(info, trackInfo());
    }

    /**
     * For lists that the playlist manager loads: asks the bundled tone's track info and turns the
     * screen before the lookup ends. Android shows the progress dialog again (Robolectric leaves that
     * to the test) before the manager brings the list back; the tags show once it has.
     */
    void rotationDuringTheLookupOfTheBundledTrackShowsItsTagsOnceTheListComes(int row) throws Exception {
        pump();
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        chooseFromContextMenu(row, "Track info");
        screen = controller.recreate().get();
        ShadowPausedAsyncTask.reset();
        screen.showDialog(3);
        pump();
        assertEquals("Bundled tone|Band|Album|1999|A short tone bundled with the app.|", trackInfo());
    }

    /** For lists that the playlist manager loads: it has not answered yet. */
    void nextWithNoPlaylistSaysSo() {
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    }

    /** Tags the network track at the address with an artist; the row's track info shows it. */
    void trackInfoOfAFileTrackShowsTheTagsAtItsAddress(int row, String uri, String artist, String description)
            throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        pump();
        chooseFromContextMenu(row, "Track info");
        assertEquals(tracks.get(row) + "|" + artist + "|" + description + "|", trackInfo());
    }
}

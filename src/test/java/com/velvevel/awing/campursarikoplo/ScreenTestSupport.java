package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the playlist screens' tests: it serves the feed, the live stream's status
 * page (7.html) and the episodes on localhost:26270, registers the media that the player and the
 * tag lookups read, binds the screens to real AudioService and AudioCacheService instances, runs
 * each service a screen starts as the system would, and drives the launcher, rows and menus as a
 * user does.
 */
class ScreenTestSupport {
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

    /**
     * Serves the pages and the downloads (episode 1, track.wav), registers the bundled tone of the asset folder (1 s, tagged Band, Album,
     * 1999) and the network tracks (2 s), and makes the services ready to bind.
     */
    void start(String folder) throws Exception {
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

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Taps the screen's title in the launcher and starts the screen it opens; services not run.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((android.app.ListActivity) launcher).getListView();
        String title = launcher.getString(app().getResources().getIdentifier(
                screen.getSimpleName() + "_activity_title", "string", app().getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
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

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The titles the list's rows show. */
    static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the row and returns the titles of its context menu. */
    static List<String> contextMenu(Activity screen, int row) {
        list(screen).getChildAt(row).performLongClick();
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
    static void chooseFromContextMenu(Activity screen, int row, String title) throws Exception {
        List<String> titles = contextMenu(screen, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the toolbar's options menu item with this id. */
    static boolean chooseOption(Activity screen, int id) {
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
        return screen.onOptionsItemSelected(item);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

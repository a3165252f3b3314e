/*
 * Runs the same three tests against eight screens' playlist managers. Each parameter row gives the
 * screen number, the manager class, and the static accessors for that manager's playlist.
 * Audio262703 uses its last-playlist pair. Expanding a shell playlist must broadcast
 * PLAYLIST_EXPANDED then PLAYLIST_SAVED, and loading the saved file must give a new but identical
 * playlist. A file that is not a playlist reports ERROR_LOADING, and an expansion after a cancel
 * reports one cancellation. A feed server runs around each test.
 */
package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.EXTRA;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.FEED_EPISODE_1;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.app;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.arrayId;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.broadcasts;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.expand;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.finishWork;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.intent;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.lastBroadcast;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.run;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.shell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each playlist manager expands its screen's track arrays, saves the list and loads it back, and
 * reports a failed load and a cancelled expansion.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Each run is named by its screen number.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                manager(262698, Audio262698_PlaylistManager.class, Audio262698_PlaylistManager::setCurrentPlaylist,
                        Audio262698_PlaylistManager::getCurrentPlaylist),
                manager(262699, Audio262699_PlaylistManager.class, Audio262699_PlaylistManager::setCurrentPlaylist,
                        Audio262699_PlaylistManager::getCurrentPlaylist),
                manager(262700, Audio262700_PlaylistManager.class, Audio262700_PlaylistManager::setCurrentPlaylist,
                        Audio262700_PlaylistManager::getCurrentPlaylist),
                manager(262701, Audio262701_PlaylistManager.class, Audio262701_PlaylistManager::setCurrentPlaylist,
                        Audio262701_PlaylistManager::getCurrentPlaylist),
                manager(262702, Audio262702_PlaylistManager.class, Audio262702_PlaylistManager::setCurrentPlaylist,
                        Audio262702_PlaylistManager::getCurrentPlaylist),
                manager(262703, Audio262703_PlaylistManager.class, Audio262703_PlaylistManager::setLastPlaylist,
                        Audio262703_PlaylistManager::getLastPlaylist),
                manager(262705, Audio262705_PlaylistManager.class, Audio262705_PlaylistManager::setCurrentPlaylist,
                        Audio262705_PlaylistManager::getCurrentPlaylist),
                manager(262706, Audio262706_PlaylistManager.class, Audio262706_PlaylistManager::setCurrentPlaylist,
                        Audio262706_PlaylistManager::getCurrentPlaylist));
    }

    /**
     * The runner passes these elements to the constructor by position, so their order must match
     * the constructor's parameters.
     */
    private static Object[] manager(int screen, Class<? extends IntentService> type, Consumer<Playlist> set,
            Supplier<Playlist> get) {
        return new Object[] {screen, type, set, get};
    }

    private final int screen;
    private final Class<? extends IntentService> type;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    /**
     * Each test instance gets its own support object, so each test starts and stops its own feed
     * server.
     */
    private final PlaylistTestSupport support = new PlaylistTestSupport();

    public PlaylistManagersTest(int screen, Class<? extends IntentService> type, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.type = type;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void serveFeed() throws Exception {
        // Started with true here, where the cancel case elsewhere starts it with false to hold the
        // feed back.
        support.startFeedServer(true);
    }

    @After
    public void stopFeed() {
        support.stopFeedServer();
    }

    @Test
    public void expandsItsArraysSavesThemAndLoadsThemBack() {
        setPlaylist.accept(shell(screen));
        run(type, expand(screen));

        // Expansion saves on its own: exactly these two broadcasts, in this order, and nothing
        // else.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist expanded = getPlaylist.get();
        List<String> types = Arrays.asList(app().getResources().getStringArray(arrayId(screen, "types")));
        // The count allows for one feed entry, which becomes two episodes. Three types with one
        // feed, for example, expand to four tracks.
        int feed = types.indexOf("feed");
        // A feed entry stands for its two episodes.
        assertEquals(types.size() + (feed < 0 ? 0 : 1), expanded.size());
        // The first episode takes the feed entry's index. With no feed, indexOf gives -1, and
        // indexOfUri must also give -1.
        assertEquals(feed, expanded.indexOfUri(FEED_EPISODE_1));
        assertEquals("Audio" + screen, expanded.folder);

        // The manager saved the expanded list under "Audio" plus the screen number plus
        // "_playlist.json".
        Intent load = intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json");
        run(type, load);

        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // Loading replaces the playlist with a new object whose content matches the expanded one.
        assertNotSame(expanded, getPlaylist.get());
        assertTrue(expanded.isIdentical(getPlaylist.get()));
    }

    @Test
    public void reportsAFileThatIsNotAPlaylistAsALoadError() throws Exception {
        // Writes plain text that is not a playlist into the app's files directory.
        try (FileOutputStream out = app().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        run(type, intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));

        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
    }

    @Test
    public void anExpansionAfterACancelIsReportedOnceAsCancelled() {
        setPlaylist.accept(shell(screen));
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(type, intent(screen, "CANCEL")).create().startCommand(0, 1);
        controller.withIntent(expand(screen)).startCommand(0, 2);
        finishWork(controller.get());

        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
    }
}

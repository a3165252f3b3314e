/*
 * Covers Audio262698's playlist manager beyond the plain expand, save and load path. The tests
 * check the age limit on load, a missing file and a missing filename, and expansion without a
 * playlist or with a failing feed. A cancel that arrives while an expansion waits on its feed is
 * covered too. Each run delivers one intent to the manager and reads the last broadcast. The
 * manager's playlist is held through static accessors, so tests that depend on it set it first.
 */
package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.EXTRA;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.app;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.expand;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.finishWork;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.intent;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.lastBroadcast;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.run;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.shell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The playlist manager's other paths, through Audio262698's manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerCasesTest {
    /**
     * The manager saves under this name in the app's files directory, where getFileStreamPath
     * finds it.
     */
    private static final String FILE = "Audio262698_playlist.json";
    private final PlaylistTestSupport support = new PlaylistTestSupport();

    @After
    public void stopFeed() {
        support.stopFeedServer();
    }

    private static Intent load(String filename) {
        return intent(262698, "LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void savesTheListAndLoadsItOnlyWhileFresh() {
        Playlist playlist = shell(262698);
        Audio262698_PlaylistManager.setCurrentPlaylist(playlist);
        run(Audio262698_PlaylistManager.class, intent(262698, "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());

        File file = app().getFileStreamPath(FILE);
        // Backdating the saved file by two days makes the default age limit reject it as STALE.
        // The current playlist is left as the same object.
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));
        run(Audio262698_PlaylistManager.class, load(FILE));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
        assertSame(playlist, Audio262698_PlaylistManager.getCurrentPlaylist());

        // No maximum age: any file is taken.
        run(Audio262698_PlaylistManager.class, load(FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertTrue(playlist.isIdentical(Audio262698_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void reportsAMissingFileAndAMissingName() {
        run(Audio262698_PlaylistManager.class, load("none.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        // With no FILENAME extra the manager sends ERROR ERROR_LOADING, not the
        // PLAYLIST_NOT_LOADED broadcast a missing file gets.
        run(Audio262698_PlaylistManager.class, intent(262698, "LOAD"));
        assertEquals("ERROR ERROR_LOADING", lastBroadcast());
    }

    @Test
    public void cannotExpandWithoutAPlaylistOrItsFeed() throws Exception {
        Audio262698_PlaylistManager.setCurrentPlaylist(null);
        run(Audio262698_PlaylistManager.class, expand(262698));
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());

        // The feed answers 404, and expansion fails with the same error. The status stays readable
        // afterwards through getStatus.
        support.feedStatus = 404;
        support.startFeedServer(true);
        Audio262698_PlaylistManager.setCurrentPlaylist(shell(262698));
        run(Audio262698_PlaylistManager.class, expand(262698));
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio262698_PlaylistManager.getStatus(app()));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // The feed holds its answer until feedReleased counts down, and feedRequested signals that
        // the request arrived. This keeps the expansion in flight while the cancel is sent.
        support.startFeedServer(false);
        Audio262698_PlaylistManager.setCurrentPlaylist(shell(262698));
        ServiceController<Audio262698_PlaylistManager> controller =
                Robolectric.buildService(Audio262698_PlaylistManager.class, expand(262698)).create().startCommand(0, 1);
        assertTrue(support.feedRequested.await(10, TimeUnit.SECONDS));
        assertTrue(Audio262698_PlaylistManager.isExpanding(app()));

        // CANCEL arrives as a second start command while the first is blocked. The feed is
        // released only after it, and finishWork waits for the worker to end.
        controller.withIntent(intent(262698, "CANCEL")).startCommand(0, 2);
        support.feedReleased.countDown();
        finishWork(controller.get());

        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
    }
}

/*
 * Runs the first playlist screen's user journeys under Robolectric by handing each test to a
 * shared ScreenTestSupport, with this screen's list positions and expected texts as arguments. The
 * launch step opens the screen and checks its titles in order, each test then drives it through
 * the host, and the stop step shuts it down. The positions passed below index into that list: 0 is
 * the bundled tone, 1 and 2 the feed's episodes, 3 the live stream.
 */
package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.FEED_EPISODE_1;
import static com.velvevel.awing.campursarikoplo.ScreenTestSupport.STREAM;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The first playlist screen as a user drives it from the launcher. Its list: the bundled tone, the
 * feed's two episodes, the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio262698Test {
    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh host and
     * nothing one test records carries into the next.
     */
    private final ScreenTestSupport host = new ScreenTestSupport();

    @Before
    public void launch() throws Exception {
        // The titles are the expected list in display order; each position passed by the tests
        // below indexes into it.
        host.open(Audio262698.class, List.of("Bundled tone", "Episode 1", "Episode 2", "Live radio"));
    }

    @After
    public void stop() {
        // Runs after each test, a failing one too, so the screen the host opened is shut down
        // before the next test opens its own.
        host.stop();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() throws Exception {
        host.launcherOpensTheScreenWithItsTracks("Playlist 1");
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        // Position 1 is Episode 1, so the address the player should get is the feed's first
        // episode.
        host.tapPlaysTheTrack(1, FEED_EPISODE_1);
    }

    @Test
    public void pauseNextAndPreviousDriveThePlayer() throws Exception {
        host.pauseNextAndPreviousDriveThePlayer(0);
    }

    @Test
    public void shuffleAndRepeatButtonsStoreTheirModesAndSaySo() throws Exception {
        host.shuffleAndRepeatButtonsStoreTheirModesAndSaySo();
    }

    @Test
    public void shareOptionSharesTheTrackPlaying() throws Exception {
        // Position 3 is the live stream; the expected text has no tag parentheses, just the title
        // and the stream address.
        host.shareOptionSharesTheTrackPlaying(3, "Listening to Live radio " + STREAM);
    }

    @Test
    public void stopOptionStopsThePlayer() throws Exception {
        host.stopOptionStopsThePlayer(1);
    }

    @Test
    public void refreshOptionExpandsTheListThroughItsManager() throws Exception {
        host.refreshOptionExpandsTheListThroughItsManager();
    }

    @Test
    public void preferencesOptionOpensThePreferences() throws Exception {
        host.preferencesOptionOpensThePreferences();
    }

    @Test
    public void upLeadsToTheLauncher() throws Exception {
        host.upLeadsToTheLauncher();
    }

    @Test
    public void trackInfoOfTheBundledTrackShowsItsTags() throws Exception {
        host.trackInfoOfTheBundledTrackShowsItsTags(0);
    }

    @Test
    public void trackInfoOfAFileTrackShowsTheTagsAtItsAddress() throws Exception {
        // Host and The first are the two texts expected for Episode 1 at position 1.
        host.trackInfoOfAFileTrackShowsTheTagsAtItsAddress(1, FEED_EPISODE_1, "Host", "The first");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        host.trackInfoOfTheLiveStreamShowsItsStatus(3, "A live stream.");
    }

    @Test
    public void streamWithNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain() throws Exception {
        host.streamWithNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain(3, "A live stream.");
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTracksOwnTexts() throws Exception {
        host.trackInfoOfAMissingAssetShowsTheTracksOwnTexts(0);
    }

    @Test
    public void setAsRingtoneWithPermissionsReachesSetRingtoneService() throws Exception {
        // Position 0 is the bundled tone; the menu title and RingtoneManager.TYPE_RINGTONE give
        // the sound type the request should carry.
        host.setAsSoundWithPermissionsReachesSetRingtoneService(0, "Set as ringtone", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void shareTrackSharesItsTitleAndAddress() throws Exception {
        // This screen lists the episode's tags as 2005, A podcast, Ann; the third and sixth
        // screens expect the same three in reverse order.
        host.shareTrackSharesItsTitleAndAddress(1, "Listening to Episode 1 (2005, A podcast, Ann) " + FEED_EPISODE_1);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndDeleteRemovesIt() throws Exception {
        // The bundled tone comes first, then Episode 1, whose address is the one expected in the
        // cache.
        host.downloadPutsTheTrackInTheCacheAndDeleteRemovesIt(0, 1, FEED_EPISODE_1);
    }

    @Test
    public void restartDropsTheDownloadMarkOfAVanishedFile() throws Exception {
        host.restartDropsTheDownloadMarkOfAVanishedFile(1, FEED_EPISODE_1);
    }

    @Test
    public void rotationKeepsTheTrackPlayingAndTheTrackInfoShowing() throws Exception {
        // Passes the bundled tone and the live stream, positions 0 and 3.
        host.rotationKeepsTheTrackPlayingAndTheTrackInfoShowing(0, 3);
    }

    @Test
    public void rotationDuringTheLookupOfTheBundledTrackShowsItsTagsOnceTheListComes() throws Exception {
        host.rotationDuringTheLookupOfTheBundledTrackShowsItsTagsOnceTheListComes(0);
    }

    @Test
    public void nextWithNoPlaylistSaysSo() {
        host.nextWithNoPlaylistSaysSo();
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsInTheCache() throws Exception {
        host.downloadAndPlayPlaysTheTrackOnceItIsInTheCache(1, FEED_EPISODE_1);
    }

    @Test
    public void downloadPlayModeDownloadsATappedTrackBeforePlayingItAndPlaysTheBundledOneAtOnce() throws Exception {
        host.downloadPlayModeDownloadsATappedTrackBeforePlayingItAndPlaysTheBundledOneAtOnce(0, 1, FEED_EPISODE_1);
    }
}

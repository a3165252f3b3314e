/*
 * Drives the third playlist screen under Robolectric through a shared ScreenTestSupport, with this
 * screen's positions: 0 and 1 the feed's episodes, 2 the bundled tone. The list has no live
 * stream, so both stream tests first turn Episode 2 into one. The missing-asset test checks the
 * dialog text itself, because on this screen that text begins with a missing-file message.
 */
package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.FEED_EPISODE_1;
import static org.junit.Assert.assertEquals;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The third playlist screen as a user drives it from the launcher. Its list: the feed's two
 * episodes, then the bundled tone.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio262700Test {
    /**
     * A fresh host for each test, since JUnit builds a new instance per test method.
     */
    private final ScreenTestSupport host = new ScreenTestSupport();

    @Before
    public void launch() throws Exception {
        // The expected titles in display order, with the bundled tone last.
        host.open(Audio262700.class, List.of("Episode 1", "Episode 2", "Bundled tone"));
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracks() throws Exception {
        host.launcherOpensTheScreenWithItsTracks("Playlist 3");
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        // Position 0 is Episode 1 on this screen.
        host.tapPlaysTheTrack(0, FEED_EPISODE_1);
    }

    @Test
    public void pauseNextAndPreviousDriveThePlayer() throws Exception {
        // Position 1, Episode 2.
        host.pauseNextAndPreviousDriveThePlayer(1);
    }

    @Test
    public void shuffleAndRepeatButtonsStoreTheirModesAndSaySo() throws Exception {
        host.shuffleAndRepeatButtonsStoreTheirModesAndSaySo();
    }

    @Test
    public void shareOptionSharesTheTrackPlaying() throws Exception {
        // Episode 1 at position 0; the option's text carries the title and address with no tag
        // parentheses.
        host.shareOptionSharesTheTrackPlaying(0, "Listening to Episode 1 " + FEED_EPISODE_1);
    }

    @Test
    public void stopOptionStopsThePlayer() throws Exception {
        host.stopOptionStopsThePlayer(0);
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
    public void trackInfoOfTheBundledTrackShowsItsTags() throws Exception {
        host.trackInfoOfTheBundledTrackShowsItsTags(2);
    }

    @Test
    public void trackInfoOfAFileTrackShowsTheTagsAtItsAddress() throws Exception {
        host.trackInfoOfAFileTrackShowsTheTagsAtItsAddress(0, FEED_EPISODE_1, "Host", "The first");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        // The screen is pumped before item 1 is changed, since this class's launch step does not
        // pump.
        host.pump();
        host.makeLiveStream(1); // the list has none
        // Passes The second as the expected text for Episode 2, which now counts as a stream.
        host.trackInfoOfTheLiveStreamShowsItsStatus(1, "The second");
    }

    @Test
    public void streamWithNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain() throws Exception {
        host.pump();
        // The same conversion of Episode 2 as above, so the shared check finds a stream at
        // position 1.
        host.makeLiveStream(1);
        host.streamWithNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain(1, "The second");
    }

    @Test
    public void trackInfoOfAMissingAssetSaysTheFileIsMissing() throws Exception {
        // Opens the info of the bundled tone at position 2 with its asset missing; the test then
        // compares the dialog text itself instead of using the shared check.
        host.openTrackInfoOfAMissingAsset(2);
        // Expects the title, a blank line and a message naming missing.amr, followed by the tone's
        // own description.
        assertEquals("Bundled tone\n\nCould not find the file missing.amr.|A short tone bundled with the app.|",
                host.trackInfo());
    }

    @Test
    public void setAsRingtoneWithPermissionsReachesSetRingtoneService() throws Exception {
        host.setAsSoundWithPermissionsReachesSetRingtoneService(2, "Set as ringtone", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void shareTrackSharesItsTitleAndAddress() throws Exception {
        // This screen lists Episode 1's tags as Ann, A podcast, 2005, the reverse of the first
        // screen's order.
        host.shareTrackSharesItsTitleAndAddress(0, "Listening to Episode 1 (Ann, A podcast, 2005) " + FEED_EPISODE_1);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndDeleteRemovesIt() throws Exception {
        // The bundled tone is at 2 and Episode 1 at 0.
        host.downloadPutsTheTrackInTheCacheAndDeleteRemovesIt(2, 0, FEED_EPISODE_1);
    }

    @Test
    public void restartDropsTheDownloadMarkOfAVanishedFile() throws Exception {
        host.restartDropsTheDownloadMarkOfAVanishedFile(0, FEED_EPISODE_1);
    }

    @Test
    public void rotationKeepsTheTrackPlayingAndTheTrackInfoShowing() throws Exception {
        // The bundled tone at 2 and Episode 2 at 1; this list has no stream to pass.
        host.rotationKeepsTheTrackPlayingAndTheTrackInfoShowing(2, 1);
    }

    @Test
    public void rotationDuringTheLookupOfTheBundledTrackShowsItsTagsOnceTheListComes() throws Exception {
        host.rotationDuringTheLookupOfTheBundledTrackShowsItsTagsOnceTheListComes(2);
    }

    @Test
    public void nextWithNoPlaylistSaysSo() {
        host.nextWithNoPlaylistSaysSo();
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsInTheCache() throws Exception {
        host.downloadAndPlayPlaysTheTrackOnceItIsInTheCache(0, FEED_EPISODE_1);
    }

    @Test
    public void downloadPlayModeDownloadsATappedTrackBeforePlayingItAndPlaysTheBundledOneAtOnce() throws Exception {
        host.downloadPlayModeDownloadsATappedTrackBeforePlayingItAndPlaysTheBundledOneAtOnce(2, 0, FEED_EPISODE_1);
    }
}

/*
 * Drives the fifth playlist screen under Robolectric through a shared ScreenTestSupport, with the
 * bundled tone at position 0 and the downloadable track at 1. Its launch step also pumps the host,
 * so the tests can change list items at once. The list has no live stream, so the stream tests
 * first turn items into streams. One test counts how often the stream status page is requested as
 * the looked-up stream changes, and the sound test here sets an alarm sound.
 */
package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.ScreenTestSupport.TRACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The fifth playlist screen as a user drives it from the launcher. Its list, built from its
 * arrays: the bundled tone and a downloadable track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio262702Test {
    /**
     * A fresh host for each test, since JUnit builds a new instance per test method.
     */
    private final ScreenTestSupport host = new ScreenTestSupport();

    @Before
    public void launch() throws Exception {
        // The two expected titles in display order.
        host.open(Audio262702.class, List.of("Bundled tone", "Download"));
        // Pumped once here, so the tests below may change items without pumping first.
        host.pump();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndNoRefresh() throws Exception {
        host.launcherOpensTheScreenWithItsTracks("Playlist 5");
        assertNull(host.option(R.id.refresh));
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        host.tapPlaysTheTrack(1, TRACK);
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
        // The downloadable track has no tags here, so the shared text is just the title and
        // address.
        host.shareOptionSharesTheTrackPlaying(1, "Listening to Download " + TRACK);
    }

    @Test
    public void stopOptionStopsThePlayer() throws Exception {
        host.stopOptionStopsThePlayer(1);
    }

    @Test
    public void preferencesOptionOpensThePreferences() throws Exception {
        host.preferencesOptionOpensThePreferences();
    }

    @Test
    public void trackInfoOfTheBundledTrackShowsItsTags() throws Exception {
        host.trackInfoOfTheBundledTrackShowsItsTags(0);
    }

    @Test
    public void trackInfoOfAFileTrackShowsTheTagsAtItsAddress() throws Exception {
        host.trackInfoOfAFileTrackShowsTheTagsAtItsAddress(1, TRACK, "Singer", "A track that can be downloaded.");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        host.makeLiveStream(1); // the list has none
        // Position 1, the downloadable track made into a stream; its description is the expected
        // text.
        host.trackInfoOfTheLiveStreamShowsItsStatus(1, "A track that can be downloaded.");
    }

    @Test
    public void streamWithNoStatusPageIsNotAskedAgainUntilAnotherStreamIsLookedUp() throws Exception {
        // Item 0, the bundled tone, becomes the stream the shared check looks up, and item 1
        // becomes a second stream at the track's address.
        host.makeLiveStream(0);
        host.item(1).type = AudioItem.TrackType.STREAM;
        host.item(1).uri = TRACK;
        // No status page answers, so the shared check expects the tone's own description for item
        // 0.
        host.streamWithNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain(0, "A short tone bundled with the app.");

        // This copy forgets the address once another stream is looked up
        host.statusPage = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
        host.chooseFromContextMenu(1, "Track info");
        // Only the request count is checked; the texts these lookups return are not compared.
        host.trackInfo();
        host.chooseFromContextMenu(0, "Track info");
        host.trackInfo();
        // The total of three includes the renewed request for item 0, made after item 1 was looked
        // up.
        assertEquals(3, host.statusRequests);
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTracksOwnTexts() throws Exception {
        host.trackInfoOfAMissingAssetShowsTheTracksOwnTexts(0);
    }

    @Test
    public void setAsAlarmWithPermissionsReachesSetRingtoneService() throws Exception {
        // Position 0, the bundled tone, with the alarm menu title and RingtoneManager.TYPE_ALARM
        // as the sound type expected in the request.
        host.setAsSoundWithPermissionsReachesSetRingtoneService(0, "Set as alarm sound", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void shareTrackSharesItsTitleAndAddress() throws Exception {
        host.shareTrackSharesItsTitleAndAddress(1, "Listening to Download " + TRACK);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndDeleteRemovesIt() throws Exception {
        // The bundled tone is at 0 and the downloadable track at 1.
        host.downloadPutsTheTrackInTheCacheAndDeleteRemovesIt(0, 1, TRACK);
    }

    @Test
    public void restartDropsTheDownloadMarkOfAVanishedFile() throws Exception {
        host.restartDropsTheDownloadMarkOfAVanishedFile(1, TRACK);
    }

    @Test
    public void rotationKeepsTheTrackPlayingAndTheTrackInfoShowing() throws Exception {
        // The bundled tone at 0 and the downloadable track at 1; this list has no stream to pass.
        host.rotationKeepsTheTrackPlayingAndTheTrackInfoShowing(0, 1);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsInTheCache() throws Exception {
        host.downloadAndPlayPlaysTheTrackOnceItIsInTheCache(1, TRACK);
    }

    @Test
    public void downloadPlayModeDownloadsATappedTrackBeforePlayingItAndPlaysTheBundledOneAtOnce() throws Exception {
        host.downloadPlayModeDownloadsATappedTrackBeforePlayingItAndPlaysTheBundledOneAtOnce(0, 1, TRACK);
    }
}

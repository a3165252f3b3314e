/*
 * Drives the second playlist screen under Robolectric through a shared ScreenTestSupport, one host
 * call per test with this screen's positions: 0 the bundled tone, 1 the downloadable track, 2 the
 * live stream. Most tests match those of the other screens. This screen differs in having no
 * refresh option, and in the order in which it gives a track's tags when sharing; one test sets
 * those tags up itself.
 */
package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.ScreenTestSupport.STREAM;
import static com.velvevel.awing.campursarikoplo.ScreenTestSupport.TRACK;
import static org.junit.Assert.assertNull;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The second playlist screen as a user drives it from the launcher. Its list, built from its
 * arrays (nothing to expand): the bundled tone, a downloadable track, the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio262699Test {
    /**
     * A fresh host for each test, since JUnit builds a new instance per test method.
     */
    private final ScreenTestSupport host = new ScreenTestSupport();

    @Before
    public void launch() throws Exception {
        // The three expected titles in display order.
        host.open(Audio262699.class, List.of("Bundled tone", "Download", "Live radio"));
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndNoRefresh() throws Exception {
        host.launcherOpensTheScreenWithItsTracks("Playlist 2");
        // Built from its arrays, the list has nothing to refresh
        assertNull(host.option(R.id.refresh));
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        // Position 1 is the downloadable track, whose address is TRACK.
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
        // The live stream sits at position 2 on this screen.
        host.shareOptionSharesTheTrackPlaying(2, "Listening to Live radio " + STREAM);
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
        // Singer and the track's description are the texts expected for the downloadable track.
        host.trackInfoOfAFileTrackShowsTheTagsAtItsAddress(1, TRACK, "Singer", "A track that can be downloaded.");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        host.trackInfoOfTheLiveStreamShowsItsStatus(2, "A live stream.");
    }

    @Test
    public void streamWithNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain() throws Exception {
        host.streamWithNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain(2, "A live stream.");
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTracksOwnTexts() throws Exception {
        host.trackInfoOfAMissingAssetShowsTheTracksOwnTexts(0);
    }

    @Test
    public void setAsRingtoneWithPermissionsReachesSetRingtoneService() throws Exception {
        host.setAsSoundWithPermissionsReachesSetRingtoneService(0, "Set as ringtone", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void shareTrackNamesAlbumArtistAndYearInThatOrder() throws Exception {
        // Pumps first so the screen's list is in place before its item is changed; this class's
        // launch step does not pump.
        host.pump();
        // The tags are written straight into the list item, so the share text depends only on the
        // three values set here.
        AudioItem item = host.item(1);
        item.artist = "Band";
        item.album = "Album";
        item.year = "1999";
        // With album Album, artist Band and year 1999, the parentheses read Album, Band, 1999:
        // album first, then artist, then year.
        host.shareTrackSharesItsTitleAndAddress(1, "Listening to Download (Album, Band, 1999) " + TRACK);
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
        // The bundled tone and the live stream, positions 0 and 2.
        host.rotationKeepsTheTrackPlayingAndTheTrackInfoShowing(0, 2);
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

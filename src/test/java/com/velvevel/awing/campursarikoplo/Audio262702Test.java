package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.app;
import static com.velvevel.awing.campursarikoplo.ScreenTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The fifth playlist screen as a user drives it from the launcher. Its list, built from its
 * arrays: the bundled tone and a downloadable track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio262702Test {
    private static final String P = "com.velvevel.awing.campursarikoplo.";
    private final ScreenTestSupport host = new ScreenTestSupport();
    private ActivityController<Audio262702> controller;
    private Audio262702 screen;

    @Before
    public void launch() throws Exception {
        host.start("Audio262702");
        controller = host.launch(Audio262702.class);
        screen = controller.get();
        host.pump();
    }

    @After
    public void stop() {
        host.stop();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void play(int row) throws Exception {
        list(screen).getChildAt(row).performClick();
        host.pump();
    }

    private boolean showing(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(row);
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the track info dialog and returns the texts it shows, hidden sections left out. */
    private String trackInfo() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            View view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                texts.append(((android.widget.TextView) view).getText()).append('|');
            }
        }
        return texts.toString();
    }

    @Test
    public void launcherOpensTheScreenWithItsTracksAndNoRefresh() {
        assertEquals("Playlist 5", screen.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Bundled tone", "Download"), rows(screen));
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        play(1);
        assertTrue(host.player.isPlaying());
        assertEquals(TRACK, host.player.getCurrentItem().uri);
        assertEquals("Download", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(showing(R.id.pause));
        assertFalse(showing(R.id.play));
    }

    @Test
    public void pauseNextAndPreviousDriveThePlayer() throws Exception {
        play(0);
        tap(R.id.pause);
        assertTrue(host.player.isPaused());
        assertTrue(showing(R.id.play));

        tap(R.id.next);
        assertTrue(host.player.isPlaying());
        assertEquals("Download", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals("Bundled tone", text(screen, R.id.track_title));
        assertEquals(0, host.player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatButtonsStoreTheirModesAndSaySo() throws Exception {
        SharedPreferences modes = screen.getSharedPreferences(P + "AudioActivity", 0);
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOptionSharesTheTrackPlaying() throws Exception {
        play(1);
        assertTrue(chooseOption(screen, R.id.share));
        assertEquals("Listening to Download " + TRACK, sharedText());
    }

    @Test
    public void stopOptionStopsThePlayer() throws Exception {
        play(1);
        assertTrue(chooseOption(screen, R.id.stop));
        host.pump();
        assertTrue(host.player.isStopped());
        assertTrue(showing(R.id.play));
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void preferencesOptionOpensThePreferences() {
        assertTrue(chooseOption(screen, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfTheBundledTrackShowsItsTags() throws Exception {
        chooseFromContextMenu(screen, 0, "Track info");
        assertEquals("Bundled tone|Band|Album|1999|A short tone bundled with the app.|", trackInfo());
    }

    @Test
    public void trackInfoOfTheDownloadReadsTheTagsAtItsAddress() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        chooseFromContextMenu(screen, 1, "Track info");
        assertEquals("Download|Singer|A track that can be downloaded.|", trackInfo());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        item(1).type = AudioItem.TrackType.STREAM;
        item(1).uri = STREAM;
        chooseFromContextMenu(screen, 1, "Track info");
        assertEquals("Download\n\nBand - Song|Stream online\nListeners: 12 of 9\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps|A track that can be downloaded.|", trackInfo());
    }

    @Test
    public void streamWithNoStatusPageIsNotAskedAgainUntilAnotherStreamIsLookedUp() throws Exception {
        host.statusPage = "<html><body>No status here</body></html>";
        item(0).type = AudioItem.TrackType.STREAM;
        item(0).uri = STREAM;
        item(1).type = AudioItem.TrackType.STREAM;
        item(1).uri = TRACK;
        chooseFromContextMenu(screen, 0, "Track info");
        assertEquals("Bundled tone|A short tone bundled with the app.|", trackInfo());
        chooseFromContextMenu(screen, 0, "Track info");
        assertEquals("Bundled tone|A short tone bundled with the app.|", trackInfo());
        assertEquals(1, host.statusRequests);

        // This copy forgets the address once another stream is looked up
        host.statusPage = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
        chooseFromContextMenu(screen, 1, "Track info");
        trackInfo();
        chooseFromContextMenu(screen, 0, "Track info");
        trackInfo();
        assertEquals(3, host.statusRequests);
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTracksOwnTexts() throws Exception {
        item(0).uri = "missing.amr";
        chooseFromContextMenu(screen, 0, "Track info");
        assertEquals("Bundled tone|A short tone bundled with the app.|", trackInfo());
    }

    @Test
    public void setAsAlarmWithPermissionsReachesSetRingtoneService() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseFromContextMenu(screen, 0, "Set as alarm sound");
        host.pump();

        Intent sent = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        assertEquals("Bundled tone", ((AudioItem) sent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals("Audio262702", sent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_ALARM, sent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareTrackSharesItsTitleAndAddress() throws Exception {
        chooseFromContextMenu(screen, 1, "Share track");
        assertEquals("Listening to Download " + TRACK, sharedText());
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndDeleteRemovesIt() throws Exception {
        assertFalse(contextMenu(screen, 0).contains("Download"));
        chooseFromContextMenu(screen, 1, "Download");
        host.pump();
        assertTrue(host.cache.isDownloaded(TRACK));
        File file = new File(host.cache.getPath(TRACK));
        assertArrayEquals(EPISODE, Files.readAllBytes(file.toPath()));

        chooseFromContextMenu(screen, 1, "Delete download");
        waitFor(() -> !file.exists());
        assertFalse(host.cache.isDownloaded(TRACK));
    }

    @Test
    public void restartDropsTheDownloadMarkOfAVanishedFile() throws Exception {
        chooseFromContextMenu(screen, 1, "Download");
        host.pump();
        assertTrue(new File(host.cache.getPath(TRACK)).delete());

        controller.pause().stop().restart().start().resume();
        host.pump();
        waitFor(() -> !host.cache.isDownloaded(TRACK));
    }

    @Test
    public void rotationKeepsTheTrackPlayingAndTheTrackInfoShowing() throws Exception {
        play(0);
        chooseFromContextMenu(screen, 1, "Track info");
        String info = trackInfo();

        screen = controller.recreate().get();
        host.pump();
        assertEquals("Bundled tone", text(screen, R.id.track_title));
        assertTrue(showing(R.id.pause));
        assertEquals(List.of("Bundled tone", "Download"), rows(screen));
        assertEquals(info, trackInfo());
    }
}

package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.FEED_EPISODE_1;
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
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The sixth playlist screen as a user drives it from the launcher. Its list: the feed's two
 * episodes, the live stream, the bundled tone.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio262703Test {
    private static final String P = "com.velvevel.awing.campursarikoplo.";
    private static final List<String> TRACKS = List.of("Episode 1", "Episode 2", "Live radio", "Bundled tone");
    private final ScreenTestSupport host = new ScreenTestSupport();
    private ActivityController<Audio262703> controller;
    private Audio262703 screen;

    @Before
    public void launch() throws Exception {
        host.start("Audio262703");
        controller = host.launch(Audio262703.class);
        screen = controller.get();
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
        host.pump();
        list(screen).getChildAt(row).performClick();
        host.pump();
    }

    private boolean showing(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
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
    public void launcherOpensTheScreenWithItsTracks() throws Exception {
        host.pump();
        assertEquals("Playlist 6", screen.getSupportActionBar().getTitle().toString());
        assertEquals(TRACKS, rows(screen));
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        play(0);
        assertTrue(host.player.isPlaying());
        assertEquals(FEED_EPISODE_1, host.player.getCurrentItem().uri);
        assertEquals("Episode 1", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(showing(R.id.pause));
        assertFalse(showing(R.id.play));
    }

    @Test
    public void pauseNextAndPreviousDriveThePlayer() throws Exception {
        play(2);
        tap(R.id.pause);
        assertTrue(host.player.isPaused());
        assertTrue(showing(R.id.play));

        tap(R.id.next);
        assertTrue(host.player.isPlaying());
        assertEquals("Bundled tone", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals("Live radio", text(screen, R.id.track_title));
        assertEquals(2, host.player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatButtonsStoreTheirModesAndSaySo() throws Exception {
        host.pump();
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
        play(2);
        assertTrue(chooseOption(screen, R.id.share));
        assertEquals("Listening to Live radio " + STREAM, sharedText());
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
    public void refreshOptionExpandsTheListThroughItsManager() throws Exception {
        host.pump();
        host.started.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(chooseOption(screen, R.id.refresh));
        assertNotNull(refresh.getActionView());

        host.pump();
        assertEquals(P + "Audio262703.PlaylistManager.action.EXPAND", host.started.get(0).getAction());
        assertNull(refresh.getActionView());
        assertEquals(4, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void preferencesOptionOpensThePreferences() throws Exception {
        host.pump();
        assertTrue(chooseOption(screen, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfTheBundledTrackShowsItsTags() throws Exception {
        host.pump();
        chooseFromContextMenu(screen, 3, "Track info");
        assertEquals("Bundled tone|Band|Album|1999|A short tone bundled with the app.|", trackInfo());
    }

    @Test
    public void trackInfoOfAnEpisodeShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FEED_EPISODE_1),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        host.pump();
        chooseFromContextMenu(screen, 0, "Track info");
        assertEquals("Episode 1|Host|The first|", trackInfo());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        host.pump();
        chooseFromContextMenu(screen, 2, "Track info");
        assertEquals("Live radio\n\nBand - Song|Stream online\nListeners: 12 of 9\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps|A live stream.|", trackInfo());
    }

    @Test
    public void streamWithNoStatusPageShowsItsOwnTextsAndIsNotAskedAgain() throws Exception {
        host.statusPage = "<html><body>No status here</body></html>";
        host.pump();
        chooseFromContextMenu(screen, 2, "Track info");
        assertEquals("Live radio|A live stream.|", trackInfo());
        chooseFromContextMenu(screen, 2, "Track info");
        assertEquals("Live radio|A live stream.|", trackInfo());
        assertEquals(1, host.statusRequests);
    }

    @Test
    public void trackInfoOfAMissingAssetOnlyClosesTheProgressDialog() throws Exception {
        host.pump();
        ((AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(3)).uri = "missing.amr";
        chooseFromContextMenu(screen, 3, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // (Robolectric's removeDialog forgets the dialog without dismissing it)
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void setAsRingtoneWithPermissionsReachesSetRingtoneService() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.pump();
        chooseFromContextMenu(screen, 3, "Set as ringtone");
        host.pump();

        Intent sent = host.started.get(host.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        assertEquals("Bundled tone", ((AudioItem) sent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals("Audio262703", sent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, sent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareTrackSharesItsTitleAndAddress() throws Exception {
        host.pump();
        chooseFromContextMenu(screen, 0, "Share track");
        assertEquals("Listening to Episode 1 " + FEED_EPISODE_1, sharedText());
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndDeleteRemovesIt() throws Exception {
        host.pump();
        assertFalse(contextMenu(screen, 3).contains("Download"));
        chooseFromContextMenu(screen, 0, "Download");
        host.pump();
        assertTrue(host.cache.isDownloaded(FEED_EPISODE_1));
        File file = new File(host.cache.getPath(FEED_EPISODE_1));
        assertArrayEquals(EPISODE, Files.readAllBytes(file.toPath()));

        chooseFromContextMenu(screen, 0, "Delete download");
        waitFor(() -> !file.exists());
        assertFalse(host.cache.isDownloaded(FEED_EPISODE_1));
    }

    @Test
    public void restartDropsTheDownloadMarkOfAVanishedFile() throws Exception {
        host.pump();
        chooseFromContextMenu(screen, 0, "Download");
        host.pump();
        assertTrue(new File(host.cache.getPath(FEED_EPISODE_1)).delete());

        controller.pause().stop().restart().start().resume();
        host.pump();
        waitFor(() -> !host.cache.isDownloaded(FEED_EPISODE_1));
    }

    @Test
    public void rotationKeepsTheTrackPlayingAndTheTrackInfoShowing() throws Exception {
        play(3);
        chooseFromContextMenu(screen, 2, "Track info");
        String info = trackInfo();

        screen = controller.recreate().get();
        host.pump();
        assertEquals("Bundled tone", text(screen, R.id.track_title));
        assertTrue(showing(R.id.pause));
        assertEquals(TRACKS, rows(screen));
        assertEquals(info, trackInfo());
    }

    @Test
    public void nextWithNoPlaylistSaysSo() {
        // The playlist manager has not answered yet
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    }
}

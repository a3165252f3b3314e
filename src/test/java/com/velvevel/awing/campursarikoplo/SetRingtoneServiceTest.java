/*
 * Drives SetRingtoneService under Robolectric the way a screen would. A receiver registered before
 * each test collects the short name of every broadcast answer. setSound builds the start intent
 * for a packaged asset, runs the service and idles the main looper. The tests then check the
 * system default sound and the media store entry left behind, or the error answer. Answers are
 * compared as an ordered list, so the receiver must be in place before the first setSound call.
 */
package com.velvevel.awing.campursarikoplo;

import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.app;
import static com.velvevel.awing.campursarikoplo.PlaylistTestSupport.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService run as the screens start it, answering to a receiver registered as theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action suffixes such as RINGTONE_SET or ERROR, in delivery order; a fresh list per test
     * keeps the tests apart.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter must hold every category an intent carries, so adding the default category lets
        // broadcasts that include it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so an action ending in
                // .ERROR is stored as ERROR.
                answers.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    private void setSound(String asset, int type) {
        Intent intent = new Intent(app(), SetRingtoneService.class);
        // Asset track named by its file; with AUDIO_FOLDER the test expects it to resolve to
        // Audio262698/tone.amr.
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Tone", "", asset, AudioItem.TrackType.ASSET));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio262698");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        run(SetRingtoneService.class, intent);
        // The service answers by broadcast, and idling the main looper delivers those queued
        // broadcasts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] tone;
        // Reference bytes read straight from the packaged asset, compared below with what each
        // default points at.
        try (InputStream in = app().getAssets().open("Audio262698/tone.amr")) {
            tone = in.readAllBytes();
        }
        // Three parallel arrays indexed by i: the sound type, the folder its copy should land in,
        // and the media flag column expected to be 1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            setSound("tone.amr", types[i]);
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app(), types[i]);
            // The new default must open to exactly the asset's bytes.
            try (InputStream in = app().getContentResolver().openInputStream(set)) {
                assertArrayEquals(folders[i], tone, in.readAllBytes());
            }
            try (Cursor entry = app().getContentResolver().query(set, new String[] {
                    MediaStore.MediaColumns.RELATIVE_PATH, flags[i], MediaStore.MediaColumns.TITLE}, null, null, null)) {
                assertTrue(entry.moveToFirst());
                // Joined into one string so a mismatch shows all three columns, for example the
                // folder name, flag 1 and the title Tone from the AudioItem.
                assertEquals(folders[i] + " 1 Tone", entry.getString(0) + " " + entry.getInt(1) + " " + entry.getString(2));
            }
        }
        // One answer per type, in the order the types were set.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void missingAssetAnswersError() {
        setSound("missing.amr", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), answers);
        // A failed copy must leave the alarm default unset; a fresh Robolectric environment starts
        // with none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));
    }
}

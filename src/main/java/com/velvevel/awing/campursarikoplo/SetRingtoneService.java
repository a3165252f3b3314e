package com.velvevel.awing.campursarikoplo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the matching
 * public folder of external storage, adds it to the media store with the flag of that type and
 * makes it the default sound of that type. Answers with the broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.velvevel.awing.campursarikoplo.SetRingtoneService.";
    /** The AudioItem to set. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, for a bundled track. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR;
        if (item != null) {
            try {
                setSound(item, folder, type);
                action = RINGTONE_SET;
            } catch (final IOException | SecurityException e) {
                // No such track, no room, or no leave to write the file or the settings
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private void setSound(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory;
        final String flag;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final Uri uri;
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder and hands it out to write
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(table, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                final String path = new File(dir, name).getAbsolutePath();
                copy(in, new FileOutputStream(path));
                // A copy set before stays in the media store under the same path
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = resolver.insert(table, values);
            }
        }
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * A bundled track is read from the playlist's asset folder, a file from its path or URL.
     */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return item.uri.startsWith("/") ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try (OutputStream output = out) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}

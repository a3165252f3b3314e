package com.velvevel.awing.campursarikoplo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its file path or its http(s) URL.
 */
public class FileTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileTrackInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        final String uri = uris[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The retriever takes a network address only together with request headers
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (final RuntimeException e) {
            // Missing or not a track the decoder can read: no tags
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}

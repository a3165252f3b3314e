package com.velvevel.awing.campursarikoplo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. A screen keeps its running lookup under this type and cancels it
 * when the "getting track info" dialog is cancelled or the screen is destroyed.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set; null when the track
     * has none of them.
     */
    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }
}

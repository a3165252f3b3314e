package com.velvevel.awing.campursarikoplo;

/**
 * Receives the answer of a tag lookup (AssetInfoTask, FileTrackInfoTask) on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param trackInfo the track's artist, album and year, or null when it has none
     */
    void onTrackInfo(TrackInfo trackInfo);
}

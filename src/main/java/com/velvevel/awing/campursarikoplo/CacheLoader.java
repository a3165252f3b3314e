package com.velvevel.awing.campursarikoplo;

/**
 * The audio cache as its users see it: entries keyed by a track's address. AudioCacheMap holds
 * them; AudioCacheService passes each call on to its current map.
 */
public interface CacheLoader
{
    /**
     * Told of every change of an entry's state.
     */
    interface CacheListener
    {
        void onStatusChanged(String file, CacheItem.CACHE_STATE state);
    }

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    void setDownloaded(String fromUri, boolean downloaded);

    void setProgress(String fromUri, int progress);

    CacheItem.CACHE_STATE getStatus(String fromUri);

    void setStatus(String fromUri, CacheItem.CACHE_STATE state);

    void setProgressStatus(String fromUri, int progress, CacheItem.CACHE_STATE state);

    void setPath(String fromUri, String path);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    String createPath(String fromUri);

    void setListener(CacheListener cacheListener);
}

package com.velvevel.awing.campursarikoplo;

/**
 * Cache settings read by AudioCacheService and the screens' cache sync. No settings screen offers
 * them, so each answers its default: caching on, downloaded files kept, queued tracks downloaded.
 */
public final class CachePreferences
{
    /**
     * Whether tracks may be downloaded to and deleted from the cache.
     */
    public static boolean isEnabled()
    {
        return true;
    }

    /**
     * Whether an entry keeps its downloaded mark while its file exists.
     */
    public static boolean isKeepCacheFileEnabled()
    {
        return true;
    }

    /**
     * Whether entries left QUEUED are downloaded.
     */
    public static boolean isAutomaticDownloadEnabled()
    {
        return true;
    }
}

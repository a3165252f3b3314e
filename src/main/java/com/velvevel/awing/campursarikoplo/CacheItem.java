package com.velvevel.awing.campursarikoplo;

/**
 * One entry of the audio cache: whether the track's file is downloaded, where it is stored, its
 * state and the playback progress kept for it.
 */
public class CacheItem
{
    /**
     * NONE to ERROR are the download states AudioCacheService sets; PLAYING to STOPPED are the
     * playback states the screens set.
     */
    public enum CACHE_STATE
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CACHE_STATE state = CACHE_STATE.NONE;
    public String path = "";
    public int progress;

    /**
     * A new entry that is not downloaded, has no path and is in state NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}

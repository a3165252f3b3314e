package com.velvevel.awing.campursarikoplo;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map: each track's address to its CacheItem. It travels between
 * AudioCacheService, AudioCacheSaver and AudioCacheLoader as a Parcelable; its listener stays
 * behind. Setters add the entry when the address is new; getters answer an empty entry's values
 * for an unknown address.
 */
public class AudioCacheMap implements CacheLoader, Parcelable
{
    /**
     * Shared empty map; AudioCacheService puts a fresh one in its place before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheLoader.CacheListener listener;

    private CacheItem itemFor(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if(item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The app's own cache folder on external storage.
     */
    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velvevel.awing.campursarikoplo/cache/audio").getPath();
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri)
    {
        return getItem(fromUri).downloaded;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded)
    {
        itemFor(fromUri).downloaded = downloaded;
    }

    @Override
    public void setProgress(String fromUri, int progress)
    {
        itemFor(fromUri).progress = progress;
    }

    @Override
    public CacheItem.CACHE_STATE getStatus(String fromUri)
    {
        return getItem(fromUri).state;
    }

    /**
     * The listener hears of the state only when it changes.
     */
    @Override
    public void setStatus(String fromUri, CacheItem.CACHE_STATE state)
    {
        CacheItem item = itemFor(fromUri);
        if(item.state != state)
        {
            item.state = state;
            if(listener != null)
                listener.onStatusChanged(fromUri, state);
        }
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CACHE_STATE state)
    {
        setProgress(fromUri, progress);
        setStatus(fromUri, state);
    }

    @Override
    public void setPath(String fromUri, String path)
    {
        itemFor(fromUri).path = path;
    }

    @Override
    public String getPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    /**
     * Where FileDownloader writes the file before it is complete.
     */
    @Override
    public String getTempPath(String fromUri)
    {
        return getPath(fromUri) + ".tmp";
    }

    /**
     * A new path in the cache folder for the address: a hash of the address and its last segment,
     * numbered when a file of that name is already there.
     */
    @Override
    public String createPath(String fromUri)
    {
        String name = Integer.toHexString(fromUri.hashCode()) + "_"
                + String.valueOf(Uri.parse(fromUri).getLastPathSegment()).replaceAll("[^\\w.-]", "_");
        File file = new File(getCacheDirectory(), name);
        for(int number = 1; file.exists(); number++)
            file = new File(getCacheDirectory(), number + "_" + name);
        return file.getPath();
    }

    @Override
    public void setListener(CacheLoader.CacheListener cacheListener)
    {
        listener = cacheListener;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for(int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = map.itemFor(in.readString());
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CACHE_STATE.valueOf(in.readString());
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }

    };
}

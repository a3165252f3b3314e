package com.velvevel.awing.campursarikoplo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in intents and bundles, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, written in lower case in the AudioNNN_track_types arrays.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, in the playlist's folder. */
        ASSET,
        /** A file or URL that can be downloaded. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A podcast feed; the playlist builder replaces it by the feed's episodes. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    /** The asset name, file path or URL of the track. */
    public String uri;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * An item that is no track, for "nothing is current".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file that the download cache can fetch.
     */
    public boolean isCacheable() {
        return type == TrackType.FILE && shouldShareUri();
    }

    /**
     * Shared text names the address only when others can open it: asset names and local paths
     * mean nothing outside this device.
     */
    public boolean shouldShareUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: same address, title and type.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    /**
     * As isSameItem, where either item may be null; two nulls are the same.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Holds a playlist's descriptive settings as plain public fields, with play mode SEQUENTIAL and
 * repeat mode OFF by default; copyHeader copies every one of them from another header onto this
 * one.
 */
package com.velvevel.awing.campursarikoplo;

/**
 * The fields that a playlist and its builder share: what the screens set on a builder and the
 * playlist managers copy from one list to the builder of the next.
 */
class PlaylistHeader {
    public String id;
    public String title;
    public String ownerClassName;
    public Playlist.PlaylistSource source;
    /**
     * A new header starts with these values until a caller sets them or copyHeader overwrites
     * them.
     */
    public Playlist.PlayMode playMode = Playlist.PlayMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    public String description;
    public String author;
    public String artwork;
    public String category;
    public String info;
    public String version;
    public String type;
    public String urlPrefix;
    public String fileExtension;
    public String titleFormat;
    public String extraFlags;
    public String dataSource;
    public String storageDir;
    public String cacheDir;
    public String extra;

    /**
     * Copies field by field, so both headers then share the same String and enum references. A
     * field added to the class is copied only once it is listed here. A null argument throws
     * NullPointerException at the first read.
     */
    void copyHeader(PlaylistHeader from) {
        id = from.id;
        title = from.title;
        ownerClassName = from.ownerClassName;
        source = from.source;
        playMode = from.playMode;
        repeatMode = from.repeatMode;
        description = from.description;
        author = from.author;
        artwork = from.artwork;
        category = from.category;
        info = from.info;
        version = from.version;
        type = from.type;
        urlPrefix = from.urlPrefix;
        fileExtension = from.fileExtension;
        titleFormat = from.titleFormat;
        extraFlags = from.extraFlags;
        dataSource = from.dataSource;
        storageDir = from.storageDir;
        cacheDir = from.cacheDir;
        extra = from.extra;
    }
}

package com.velvevel.awing.campursarikoplo;

/**
 * The tags of a bundled or file track, as the tag lookups read them; any of them may be null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}

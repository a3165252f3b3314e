package com.velvevel.awing.campursarikoplo;

/**
 * The status of a live stream's server, read from its status page (7.html). The screens compare a
 * result with empty() by identity: the empty result stands for a failed lookup.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** Non-zero when the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The title of the song on air; "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}

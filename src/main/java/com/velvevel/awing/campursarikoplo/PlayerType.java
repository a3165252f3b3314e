package com.velvevel.awing.campursarikoplo;

/**
 * How a track is played by default: streamed from its address, or downloaded to the cache first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}

/*
 * A plain mutable holder that the cache updates in place; empty() gives a fresh item with status
 * NONE, no file name and position 0.
 */
package com.mivorio.dev842139.app1072863;

/** The cache's record of one track (by its URL): its file in the cache folder and its state. */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The track's file is downloaded and can be played. */
    public boolean playable;
    /** The file's name in the cache folder ("" before a download starts). */
    public String fileName = "";
    /**
     * Every new item starts as NONE until the cache moves it on.
     */
    public Status status = Status.NONE;
    /** The stored playback position, in ms. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

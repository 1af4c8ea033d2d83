package com.elrizo.RomanticSongs2019;

/**
 * The offline cache's record of one track: its state, size, and the downloaded file (pinned).
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean pinned;
    /** The downloaded file's name inside the cache folder. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int sizeKB;

    static CacheItem emptyItem() { return new CacheItem(); }
}

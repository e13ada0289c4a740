package com.quaderio.slow_rock_songs;

/**
 * An item of an audio cache map: the local path of the audio file, whether it is cached, its
 * state and its download progress.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public CacheState state = CacheState.READY;
    public int progress;

    /**
     * Returns an item that stands for no item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

package com.quaderio.slow_rock_songs;

import com.quaderio.slow_rock_songs.CacheItem.CacheState;

/**
 * Told about every status set on an item of an audio cache map.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheState state);
}

package com.quaderio.slow_rock_songs;

import android.app.PendingIntent;

import com.quaderio.slow_rock_songs.CacheItem.CacheState;

/**
 * The calls that a bound client makes on the audio cache. Items are keyed by their remote URI.
 */
public interface CacheControl {

    void setItemProgress(String key, int progress);

    void setItemState(String key, int progress, CacheState state);

    void setItemStatus(String key, CacheState state);

    void setItemFlag(String key, boolean cached);

    boolean startDownload(String from, boolean overwrite, boolean play, PendingIntent playIntent);

    String getCacheDirectory();

    void selectItem(String cacheName);

    boolean downloadItem(String from);

    void cancelDownload(String from);

    boolean deleteItem(String from);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    String getItemPath(String key);

    String getItemFileName(String key);
}

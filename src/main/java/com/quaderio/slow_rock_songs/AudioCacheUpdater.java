package com.quaderio.slow_rock_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quaderio.slow_rock_songs.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for a cache that is not the current one: in the cache
 * AUDIO_CACHE_FILENAME it marks KEY as downloaded to PATH and saves that cache. It broadcasts
 * SAVED, with the extras of its request, or ERROR. It runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.quaderio.slow_rock_songs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !"com.quaderio.slow_rock_songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            // The map in memory is the one the cache service uses and saves later.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // a cache without a file yet
                }
            }
            cacheMap.setCached(key, true);
            cacheMap.setPath(key, request.getStringExtra(EXTRA_PREFIX + "PATH"));
            cacheMap.setStatus(key, CacheState.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.quaderio.slow_rock_songs.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

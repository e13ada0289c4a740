package com.quaderio.slow_rock_songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap holds for FILENAME to that cache file and
 * broadcasts SAVED, or ERROR when there is no map or the write fails. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the services that write cache files.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra("com.quaderio.slow_rock_songs.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.quaderio.slow_rock_songs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.quaderio.slow_rock_songs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

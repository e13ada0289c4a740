package com.quaderio.slow_rock_songs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Resolves the playable source of an audio item and reports it on the main thread.
 */
public class SourceResolver {

    public interface SourceListener {
        void onSourceResult(SourceResult result);

        void onStatus(String message, int code);
    }

    /**
     * Calls back with status -3 for an item without a location, -1 for a local file that does
     * not exist, and otherwise with the source result.
     */
    public static void resolve(Context context, AudioItem item, final SourceListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        final String location = item.location;
        if (location == null || location.isEmpty()) {
            final String message = context.getString(R.string.no_track_location);
            handler.post(() -> listener.onStatus(message, -3));
            return;
        }
        final SourceResult result = new SourceResult(location);
        if (result.isLocalFile() && !new File(location).exists()) {
            final String message = context.getString(R.string.track_file_not_found, location);
            handler.post(() -> listener.onStatus(message, -1));
            return;
        }
        handler.post(() -> listener.onSourceResult(result));
    }
}

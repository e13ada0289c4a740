package com.quaderio.slow_rock_songs;

import android.content.Context;
import android.net.Uri;

import com.quaderio.slow_rock_songs.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of an audio cache, keyed by the remote URI of their audio. Over its size it drops
 * the least recently used item and deletes its cached file. The maps are saved to and loaded
 * from the app's private files as JSON.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String cacheFilePath, boolean success);
    }

    /** A shared map that stands for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int size;
    // in access order, so the first item is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item of the key, made first when the map has none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            CacheItem item = eldest.getValue();
            if (item.cached && item.path.length() > 0) {
                boolean success = new File(item.path).delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(eldest.getKey(), item.path, success);
                }
            }
        }
    }

    private void statusChanged(String key, CacheState state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setStatus(String key, CacheState state) {
        item(key).state = state;
        statusChanged(key, state);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheState state) {
        CacheItem item = item(key);
        item.progress = progress;
        item.state = state;
        statusChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * Returns the folder of the cached audio files.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Returns a path in the cache folder for the audio of the key, with a file name of its own.
     */
    public String createPath(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') > 0) {
            name += segment.substring(segment.lastIndexOf('.'));
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies the items of the other map into this one; the other map's item wins for a key that
     * both hold.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
        trim();
    }

    /**
     * Writes the map to the given file in the app's private files.
     */
    public void save(Context context, String filename) throws IOException {
        String json;
        try {
            JSONObject object = new JSONObject();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    object.put(entry.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
                            .put("state", item.state.name()).put("progress", item.progress));
                }
            }
            json = object.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the items of the given file in the app's private files into this map.
     */
    public void load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONObject object = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            synchronized (this) {
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject value = object.getJSONObject(key);
                    CacheItem item = item(key);
                    item.path = value.getString("path");
                    item.cached = value.getBoolean("cached");
                    item.state = CacheState.valueOf(value.getString("state"));
                    item.progress = value.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

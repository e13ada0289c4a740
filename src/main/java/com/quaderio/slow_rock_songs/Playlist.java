package com.quaderio.slow_rock_songs;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its name, the settings and metadata that the playlist managers carry over
 * when they expand it, and its tracks.
 */
public class Playlist {

    public String id;
    public String name;

    // playback state
    public int startIndex;
    public int lastTrackIndex;
    public int currentIndex;
    public int playMode;
    public int shuffleMode;

    // metadata
    public String title;
    public String subtitle;
    public String displayName;
    public String description;
    public String summary;
    public String notes;
    public String annotation;
    public String info;
    public String extra;
    public String author;
    public String creator;
    public String date;
    public String modifiedDate;
    public String genre;
    public String category;
    public String type;
    public String tag;
    public String key;
    public String path;
    public String folderPath;
    public String url;
    public String sourceUrl;
    public String source;
    public String image;
    public String imageUrl;
    public String cover;

    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * The public String and int fields of the given class: the data that is copied and saved.
     */
    private static List<Field> dataFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (field.getType() == String.class || field.getType() == int.class) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static void copyFields(Playlist from, Playlist to) {
        try {
            for (Field field : dataFields(Playlist.class)) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads a playlist from, or saves one to, an XML playlist file in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoaderMode { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load; CANCELLED is never overwritten. */
        public volatile LoaderMode mode = LoaderMode.IDLE;

        /** The time of the playlist file, in milliseconds since the epoch. */
        public long lastModified;

        private Playlist playlist;

        /**
         * Creates a loader for loading a playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * Creates a loader for saving the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private synchronized void setMode(LoaderMode newMode) {
            if (mode != LoaderMode.CANCELLED) {
                mode = newMode;
            }
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoaderMode.FAILED;
        }

        public boolean isLoading() {
            return mode == LoaderMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoaderMode.SAVING;
        }

        /**
         * Reads the playlist file. A missing file throws FileNotFoundException; content that is
         * not a playlist ends in mode FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            setMode(LoaderMode.LOADING);
            LoaderMode result = LoaderMode.FAILED;
            try (InputStream in = context.openFileInput(filename)) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                XmlPullParser xml = Xml.newPullParser();
                xml.setInput(in, "UTF-8");
                playlist = null;
                for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = xml.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("playlist".equals(xml.getName())) {
                        playlist = new Playlist();
                        readFields(xml, playlist);
                    } else if ("track".equals(xml.getName()) && playlist != null) {
                        AudioItem track = new AudioItem();
                        readFields(xml, track);
                        playlist.tracks.add(track);
                    }
                }
                if (playlist != null) {
                    result = LoaderMode.DONE;
                }
            } catch (XmlPullParserException | NumberFormatException e) {
                playlist = null;
            } finally {
                setMode(result);
            }
        }

        /**
         * Returns the playlist that open read.
         */
        public Playlist read(Context context) {
            return playlist != null ? playlist : new Playlist();
        }

        /**
         * Writes the playlist of this loader to the given file, in the format that open reads.
         */
        public void save(Context context, String filename) throws IOException {
            setMode(LoaderMode.SAVING);
            LoaderMode result = LoaderMode.FAILED;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                XmlSerializer xml = Xml.newSerializer();
                xml.setOutput(out, "UTF-8");
                xml.startDocument("UTF-8", true);
                xml.startTag(null, "playlist");
                writeFields(xml, playlist);
                for (AudioItem track : playlist.tracks) {
                    xml.startTag(null, "track");
                    writeFields(xml, track);
                    xml.endTag(null, "track");
                }
                xml.endTag(null, "playlist");
                xml.endDocument();
                result = LoaderMode.DONE;
            } finally {
                setMode(result);
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
        }

        private static void readFields(XmlPullParser xml, Object object) {
            try {
                for (Field field : dataFields(object.getClass())) {
                    String value = xml.getAttributeValue(null, field.getName());
                    if (value != null) {
                        field.set(object, field.getType() == int.class ? Integer.valueOf(value) : value);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void writeFields(XmlSerializer xml, Object object) throws IOException {
            try {
                for (Field field : dataFields(object.getClass())) {
                    Object value = field.get(object);
                    if (value != null) {
                        xml.attribute(null, field.getName(), value.toString());
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Builds a new playlist with the id, name and copied fields of this one, and one track per
     * entry of the arrays given to addTracks.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile boolean cancelled;
        private volatile boolean pending = true;
        private volatile boolean running;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the new playlist, or null when the arrays are missing or of different lengths,
         * or when the expander was cancelled.
         */
        public Playlist build() {
            running = true;
            pending = false;
            try {
                if (files == null || titles == null || descriptions == null || trackTypes == null
                        || titles.length != files.length || descriptions.length != files.length
                        || trackTypes.length != files.length) {
                    return null;
                }
                Playlist playlist = new Playlist();
                copyFields(this, playlist);
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem track = new AudioItem();
                    track.location = files[i];
                    track.title = titles[i];
                    track.description = descriptions[i];
                    track.type = trackTypes[i];
                    playlist.tracks.add(track);
                }
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }
}

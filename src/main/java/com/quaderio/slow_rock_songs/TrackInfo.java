package com.quaderio.slow_rock_songs;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;

/**
 * The info of a track, read from the tag of its audio file. Fields the tag lacks are null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String comment;
    public String description;
    public String id;
    public String imageUrl;

    /**
     * Reads the tag of the given audio file.
     *
     * @return the track info, or null when the file has no tag
     * @throws Exception when the file cannot be read as audio
     */
    public static TrackInfo read(File file) throws Exception {
        Tag tag = AudioFileIO.read(file).getTag();
        if (tag == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.artist = value(tag, FieldKey.ARTIST);
        info.album = value(tag, FieldKey.ALBUM);
        info.genre = value(tag, FieldKey.GENRE);
        info.year = value(tag, FieldKey.YEAR);
        info.comment = value(tag, FieldKey.COMMENT);
        info.description = info.comment;
        info.id = value(tag, FieldKey.MUSICBRAINZ_TRACK_ID);
        Artwork artwork = tag.getFirstArtwork();
        if (artwork != null && artwork.isLinked()) {
            info.imageUrl = artwork.getImageUrl();
        }
        return info;
    }

    private static String value(Tag tag, FieldKey key) {
        String value = tag.getFirst(key);
        return value == null || value.isEmpty() ? null : value;
    }
}

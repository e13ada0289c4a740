package com.quaderio.slow_rock_songs;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String artist;
    public String description;
    /** The address of the audio: a local file path or a URL. */
    public String location;
    /** The track type, e.g. audio/mpeg. */
    public String type;
}

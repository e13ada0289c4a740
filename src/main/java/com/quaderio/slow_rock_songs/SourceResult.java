package com.quaderio.slow_rock_songs;

/**
 * The playable source of an audio item: a local file path or a URL.
 */
public class SourceResult {

    public final String location;

    public SourceResult(String location) {
        this.location = location;
    }

    /**
     * Returns true when the source is a local file, false for a URL such as a stream.
     */
    public boolean isLocalFile() {
        return !location.contains("://");
    }
}

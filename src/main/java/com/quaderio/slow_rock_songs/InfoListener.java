package com.quaderio.slow_rock_songs;

/**
 * Receives the track info read for an audio item, or null when the track has none.
 */
public interface InfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

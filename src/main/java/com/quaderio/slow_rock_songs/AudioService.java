package com.quaderio.slow_rock_songs;

/**
 * Keeps the playlist that is served for playback. The playlist managers tell it about every
 * freshly loaded playlist and about every playlist that an expansion replaces.
 */
public class AudioService {

    private static Playlist playlist;

    /**
     * Serves the given, freshly loaded playlist.
     */
    static synchronized void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    /**
     * Drops the given playlist, which an expansion replaces, if it is the one served.
     */
    static synchronized void onPlaylistExpanded(Playlist oldPlaylist) {
        if (playlist == oldPlaylist) {
            playlist = null;
        }
    }
}

/*
 * Subclass of Audioplayer whose playlist hooks delegate to static methods of its own
 * PlaylistManager class. Its factory hooks return new callback objects from this package, each
 * holding this activity and, where passed, the item. The callbacks fill the fields below, which
 * getInfoFields returns as one array.
 */
package com.quaderio.slow_rock_songs;

import android.content.Intent;

/**
 * The player screen of version 1582361339_2d21e26097, with its own playlist service.
 */
public class Audioplayer_1582361339_2d21e26097 extends Audioplayer {

    /**
     * Set by the source listener when a status arrives with code -3 or -1; other codes leave it as
     * it was, and it starts as null.
     */
    String errorMessage;
    String trackTitle;
    String artist;
    String album;
    String genre;
    String comment;
    String trackPath;
    boolean infoLoaded;

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1582361339_2d21e26097_PlaylistManager.getPackagePrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1582361339_2d21e26097_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582361339_2d21e26097_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1582361339_2d21e26097_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1582361339_2d21e26097_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    SourceResolver.SourceListener createSourceListener(AudioItem item) {
        return new Audioplayer_1582361339_2d21e26097_SourceListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1582361339_2d21e26097_InfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1582361339_2d21e26097_InfoFallback(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audioplayer_1582361339_2d21e26097_InfoError(this);
    }

    @Override
    String[] getInfoFields() {
        // The order is title, artist, album, genre, comment, path. Both info callbacks set comment
        // to an empty string, and trackPath holds the item's location.
        return new String[] {trackTitle, artist, album, genre, comment, trackPath};
    }
}

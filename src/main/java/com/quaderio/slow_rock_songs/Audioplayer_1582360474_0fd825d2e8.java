/*
 * Subclass of Audioplayer that sends each playlist hook to a static method of its own
 * PlaylistManager class. Each factory hook returns a new callback object from this package, bound
 * to this activity and, where given, the item. Those callbacks write the package-private fields
 * below, and getInfoFields reads them back in a fixed order.
 */
package com.quaderio.slow_rock_songs;

import android.content.Intent;

/**
 * The player screen of version 1582360474_0fd825d2e8, with its own playlist service.
 */
public class Audioplayer_1582360474_0fd825d2e8 extends Audioplayer {

    /**
     * Written by the source listener when a status arrives with code -3 or -1; any other code
     * leaves it unchanged, and it is null until first set.
     */
    String errorMessage;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsUrl;
    boolean detailsShown;

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1582360474_0fd825d2e8_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1582360474_0fd825d2e8_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582360474_0fd825d2e8_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1582360474_0fd825d2e8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1582360474_0fd825d2e8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SourceResolver.SourceListener createSourceListener(AudioItem item) {
        return new Audioplayer_1582360474_0fd825d2e8_SourceListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1582360474_0fd825d2e8_InfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1582360474_0fd825d2e8_InfoFallback(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audioplayer_1582360474_0fd825d2e8_InfoError(this);
    }

    @Override
    String[] getInfoFields() {
        // Builds a new six-entry array on each call, without detailsShown or errorMessage. Both
        // info callbacks set detailsComment to an empty string. After the listener runs with null
        // info for an item titled "A", the result is {"A", "", "", "", "", location}.
        return new String[] {detailsTitle, detailsArtist, detailsAlbum, detailsYear, detailsComment, detailsUrl};
    }
}

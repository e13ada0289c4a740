/*
 * Subclass of Audioplayer whose playlist hooks delegate to static methods of its own
 * PlaylistManager class. Its factory hooks build new callbacks from this package, each bound to
 * this activity and, where given, the item. The info callbacks fill the dialog fields below before
 * opening dialog 2, and getInfoFields returns those fields in a fixed order.
 */
package com.quaderio.slow_rock_songs;

import android.content.Intent;

/**
 * The player screen of version 1582363351_d2f7928b8d, with its own playlist service. It is the app's launcher.
 */
public class Audioplayer_1582363351_d2f7928b8d extends Audioplayer {

    String errorMessage;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogComment;
    String dialogLocation;
    /**
     * Set to true by the info listener and the fallback after the fields are filled and before
     * dialog 2 opens.
     */
    boolean infoDialogShown;

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1582363351_d2f7928b8d_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1582363351_d2f7928b8d_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582363351_d2f7928b8d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1582363351_d2f7928b8d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1582363351_d2f7928b8d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SourceResolver.SourceListener createSourceListener(AudioItem item) {
        return new Audioplayer_1582363351_d2f7928b8d_SourceListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1582363351_d2f7928b8d_InfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1582363351_d2f7928b8d_InfoFallback(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audioplayer_1582363351_d2f7928b8d_InfoError(this);
    }

    @Override
    String[] getInfoFields() {
        // dialogGenre comes from the track info, and dialogComment is always set empty by both
        // info callbacks. With a null track for an item titled "Z", the array is {"Z", "", "", "",
        // "", location}.
        return new String[] {dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogLocation};
    }
}

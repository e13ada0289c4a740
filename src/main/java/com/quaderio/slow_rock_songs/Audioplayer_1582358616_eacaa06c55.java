/*
 * Binds the shared player screen to its own playlist manager and to four helper classes that each
 * keep this screen as owner. A tapped track gets a source listener, which passes the resolved
 * source to setAudioPath. The info listener, the fallback or the error helper then runs on the
 * main thread, fills the package-private fields below and calls back into the base class to show
 * them and to play.
 */
package com.quaderio.slow_rock_songs;

import android.content.Intent;

/**
 * The player screen of version 1582358616_eacaa06c55, with its own playlist service.
 */
public class Audioplayer_1582358616_eacaa06c55 extends Audioplayer {

    /**
     * Kept only for status codes -3 and -1; any other code leaves the previous message.
     */
    String lastSourceMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Set true only once every info field has been filled, by both the info listener and the
     * fallback.
     */
    boolean hasTrackInfo;

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1582358616_eacaa06c55_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1582358616_eacaa06c55_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582358616_eacaa06c55_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1582358616_eacaa06c55_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1582358616_eacaa06c55_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SourceResolver.SourceListener createSourceListener(AudioItem item) {
        return new Audioplayer_1582358616_eacaa06c55_SourceListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1582358616_eacaa06c55_InfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1582358616_eacaa06c55_InfoFallback(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audioplayer_1582358616_eacaa06c55_InfoError(this);
    }

    @Override
    String[] getInfoFields() {
        // This order is the line order in dialog 2, and null or empty entries are dropped; after
        // the fallback only the title and location lines remain.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation};
    }
}

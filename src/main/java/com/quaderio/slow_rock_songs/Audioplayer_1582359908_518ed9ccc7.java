/*
 * Binds the shared player screen to its own playlist manager and to four helper classes that are
 * built with this screen as owner. The base class asks this class for the load intent and the
 * playlist, and it sends the manager an expand request when no playlist file exists yet. The
 * package-private fields below are open to those helpers, and the base class reads the info fields
 * to fill dialog 2.
 */
package com.quaderio.slow_rock_songs;

import android.content.Intent;

/**
 * The player screen of version 1582359908_518ed9ccc7, with its own playlist service.
 */
public class Audioplayer_1582359908_518ed9ccc7 extends Audioplayer {

    String sourceErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    @Override
    String getPlaylistPrefix() {
        // Filters for PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED are all built on
        // this prefix, so it must match the manager's broadcasts.
        return Audioplayer_1582359908_518ed9ccc7_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1582359908_518ed9ccc7_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582359908_518ed9ccc7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1582359908_518ed9ccc7_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1582359908_518ed9ccc7_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    SourceResolver.SourceListener createSourceListener(AudioItem item) {
        return new Audioplayer_1582359908_518ed9ccc7_SourceListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1582359908_518ed9ccc7_InfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1582359908_518ed9ccc7_InfoFallback(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audioplayer_1582359908_518ed9ccc7_InfoError(this);
    }

    @Override
    String[] getInfoFields() {
        // This order is the line order in dialog 2; null or empty entries are skipped, so a track
        // with only a title and a year shows two lines.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }
}

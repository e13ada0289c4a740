/*
 * Binds the shared player screen to its own playlist manager and to four helper classes that are
 * built with this screen as owner. The manager's one prefix names both the EXPAND action the base
 * class sends and the PLAYLIST broadcasts it listens for. The package-private fields below are
 * open to those helpers, and the base class reads the info fields to fill dialog 2.
 */
package com.quaderio.slow_rock_songs;

import android.content.Intent;

/**
 * The player screen of version 1582359306_f179b6cc02, with its own playlist service.
 */
public class Audioplayer_1582359306_f179b6cc02 extends Audioplayer {

    String sourceErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoId;
    String trackInfoImageUrl;
    String trackInfoDescription;
    String trackInfoStreamUrl;
    boolean trackInfoLoaded;

    @Override
    String getPlaylistPrefix() {
        // The base class builds the EXPAND action and its receiver filter from this prefix.
        return Audioplayer_1582359306_f179b6cc02_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1582359306_f179b6cc02_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582359306_f179b6cc02_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1582359306_f179b6cc02_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1582359306_f179b6cc02_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    SourceResolver.SourceListener createSourceListener(AudioItem item) {
        return new SourceLoadListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new InfoLoadListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new InfoLoadRunnable(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new UnableToGetInfoRunnable(this);
    }

    @Override
    String[] getInfoFields() {
        // This order is the line order in dialog 2; fields left null or empty add no line.
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoId, trackInfoImageUrl, trackInfoDescription, trackInfoStreamUrl};
    }
}

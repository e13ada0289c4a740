/*
 * Subclass of Audioplayer that passes its playlist hooks to static methods of its own
 * PlaylistManager class, such as getPrefix and getLoadedPlaylist. Its factory hooks return new
 * PlayerItemListener, TrackInfoReadyCallback, TrackInfoFallbackTask and UnableToGetTrackInfoTask
 * objects. getInfoFields gathers the text fields below into one array.
 */
package com.quaderio.slow_rock_songs;

import android.content.Intent;

/**
 * The player screen of version 1582362882_3f2ba0292e, with its own playlist service.
 */
public class Audioplayer_1582362882_3f2ba0292e extends Audioplayer {

    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoLoaded;

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1582362882_3f2ba0292e_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1582362882_3f2ba0292e_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582362882_3f2ba0292e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1582362882_3f2ba0292e_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1582362882_3f2ba0292e_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Each factory call returns a new object, so every callback stays tied to the item it was
     * created for.
     */
    @Override
    SourceResolver.SourceListener createSourceListener(AudioItem item) {
        return new PlayerItemListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new TrackInfoReadyCallback(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new TrackInfoFallbackTask(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new UnableToGetTrackInfoTask(this);
    }

    @Override
    String[] getInfoFields() {
        // The array holds title, artist, album, year, comment and description. lastErrorMessage
        // and trackInfoLoaded are left out, and any field not yet assigned appears as null.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }
}

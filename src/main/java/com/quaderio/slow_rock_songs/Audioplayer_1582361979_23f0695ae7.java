/*
 * Subclass of Audioplayer whose playlist hooks call static methods of its own PlaylistManager
 * class. Each factory hook builds a new callback from this package, bound to this activity and,
 * for the info and source callbacks, the item. The callbacks store their results in the
 * package-private fields below, and getInfoFields hands them back as one array.
 */
package com.quaderio.slow_rock_songs;

import android.content.Intent;

/**
 * The player screen of version 1582361979_23f0695ae7, with its own playlist service.
 */
public class Audioplayer_1582361979_23f0695ae7 extends Audioplayer {

    /**
     * Written by the source listener for status codes -3 and -1; other codes leave it unchanged.
     */
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoDetails;
    String infoLocation;
    boolean trackInfoReady;

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1582361979_23f0695ae7_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1582361979_23f0695ae7_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582361979_23f0695ae7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1582361979_23f0695ae7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1582361979_23f0695ae7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SourceResolver.SourceListener createSourceListener(AudioItem item) {
        return new Audioplayer_1582361979_23f0695ae7_SourceListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1582361979_23f0695ae7_InfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1582361979_23f0695ae7_InfoFallback(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audioplayer_1582361979_23f0695ae7_InfoError(this);
    }

    @Override
    String[] getInfoFields() {
        // infoComment comes from the track info, while both info callbacks set infoDetails to an
        // empty string. trackInfoReady and statusMessage are not part of the array.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoComment, infoDetails, infoLocation};
    }
}

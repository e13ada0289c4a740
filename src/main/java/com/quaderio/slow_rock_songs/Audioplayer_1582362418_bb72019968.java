/*
 * Subclass of Audioplayer whose playlist hooks call static methods of its own PlaylistManager
 * class. Its factory hooks return new callbacks from this package, each tied to this activity and,
 * where passed, one item. The callbacks write the package-private fields below, and getInfoFields
 * returns them in display order.
 */
package com.quaderio.slow_rock_songs;

import android.content.Intent;

/**
 * The player screen of version 1582362418_bb72019968, with its own playlist service.
 */
public class Audioplayer_1582362418_bb72019968 extends Audioplayer {

    /**
     * Written by the source listener for status codes -3 and -1; it is null until then.
     */
    String sourceErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDescription;
    String infoLinkText;
    String infoLink;
    /**
     * Both info callbacks set this to true just before dialog 2 is shown; this class never clears
     * it.
     */
    boolean getInfo;

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1582362418_bb72019968_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getPlaylistService() {
        return Audioplayer_1582362418_bb72019968_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1582362418_bb72019968_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1582362418_bb72019968_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1582362418_bb72019968_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    SourceResolver.SourceListener createSourceListener(AudioItem item) {
        return new Audioplayer_1582362418_bb72019968_SourceListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1582362418_bb72019968_InfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1582362418_bb72019968_InfoFallback(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audioplayer_1582362418_bb72019968_InfoError(this);
    }

    @Override
    String[] getInfoFields() {
        // Both callbacks set infoLinkText to an empty string, and infoLink holds the item's
        // location. With a null trackInfo for an item titled "Y", the array is {"Y", "", "", "",
        // "", location}.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoDescription, infoLinkText, infoLink};
    }
}

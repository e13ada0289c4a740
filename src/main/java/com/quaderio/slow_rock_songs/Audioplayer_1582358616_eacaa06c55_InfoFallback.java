/*
 * Fills the owner's info fields from the item alone: it closes dialog 3, resets the info data,
 * starts playback, takes title and location from the item, and then shows dialog 2.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582358616_eacaa06c55_InfoFallback
    implements Runnable
{

    final Audioplayer_1582358616_eacaa06c55 owner;
    final AudioItem item;

    Audioplayer_1582358616_eacaa06c55_InfoFallback(Audioplayer_1582358616_eacaa06c55 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfoData();
        // Unlike in the info listener, this call comes before the info fields are assigned.
        owner.playOrStartOver();
        owner.infoTitle = item.title;
        // Artist, album, genre and comment are set to empty strings rather than left as they were.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.setInfoViewFields();
        owner.hasTrackInfo = true;
        owner.showDialog(2);
    }
}

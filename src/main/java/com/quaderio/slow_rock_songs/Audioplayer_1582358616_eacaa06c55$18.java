package com.quaderio.slow_rock_songs;

/**
 * Shows dialog 2 with only the item's title and location. All other fields are empty.
 */
final class Audioplayer_1582358616_eacaa06c55$18
    implements Runnable
{

    final Audioplayer_1582358616_eacaa06c55 owner;
    final AudioItem item;

    Audioplayer_1582358616_eacaa06c55$18(Audioplayer_1582358616_eacaa06c55 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1582358616_eacaa06c55.access$5300(owner);
        // Unlike $17, this call comes before the info fields are assigned.
        Audioplayer_1582358616_eacaa06c55.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1582358616_eacaa06c55.access$5100(owner);
        owner.hasTrackInfo = true;
        owner.showDialog(2);
    }
}

package com.quaderio.slow_rock_songs;

/**
 * Fills the owner's info fields for one item, then shows dialog 2.
 */
final class Audioplayer_1582358616_eacaa06c55_InfoListener
    implements InfoListener
{

    final Audioplayer_1582358616_eacaa06c55 owner;
    final AudioItem item;

    Audioplayer_1582358616_eacaa06c55_InfoListener(Audioplayer_1582358616_eacaa06c55 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfoData();
        owner.infoTitle = item.title;
        // A null trackInfo gives empty strings, so no field keeps a previous track's value.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // Comment is always cleared. Title and location come from the item, not from trackInfo.
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.setInfoViewFields();
        // Set after every field is filled and before dialog 2 is shown.
        owner.hasTrackInfo = true;
        owner.playOrStartOver();
        owner.showDialog(2);
    }
}

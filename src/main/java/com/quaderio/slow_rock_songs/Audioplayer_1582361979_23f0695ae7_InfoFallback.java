/*
 * Runnable that shows item details when no track info arrives. Unlike the info listener, it calls
 * playOrStartOver right after the reset and before any field is written, then refreshes the view,
 * sets trackInfoReady and opens dialog 2.
 */
package com.quaderio.slow_rock_songs;

/**
 * Shows dialog 2 with only the item's title and location. Every other info field is cleared.
 */
final class Audioplayer_1582361979_23f0695ae7_InfoFallback
  implements Runnable
{

    Audioplayer_1582361979_23f0695ae7_InfoFallback(Audioplayer_1582361979_23f0695ae7 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfoData();
        outer.playOrStartOver();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDetails = "";
        outer.infoLocation = item.location;
        outer.setInfoViewFields();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1582361979_23f0695ae7 outer;
    final AudioItem item;
}

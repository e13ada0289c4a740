package com.quaderio.slow_rock_songs;

final class Audioplayer_1582359908_518ed9ccc7_InfoListener implements InfoListener
{

    /**
     * Closes dialog 3 and opens dialog 2 with this item's details. A null trackInfo blanks artist,
     * album and year, so values from a previous track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfoData();
        outer.infoTitle = item.title;
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.setInfoViewFields();
        outer.showingTrackInfo = true;
        // Runs after the info fields are set and before dialog 2 is shown.
        outer.playOrStartOver();
        outer.showDialog(2);
    }

    final Audioplayer_1582359908_518ed9ccc7 outer;
    final AudioItem item;

    Audioplayer_1582359908_518ed9ccc7_InfoListener(Audioplayer_1582359908_518ed9ccc7 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}

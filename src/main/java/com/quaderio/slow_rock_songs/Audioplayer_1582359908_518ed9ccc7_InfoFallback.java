package com.quaderio.slow_rock_songs;

/**
 * Fallback without track info: every tag field is blank, and only title and description come from
 * item. Here playOrStartOver runs before the fields are set.
 */
final class Audioplayer_1582359908_518ed9ccc7_InfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfoData();
        outer.playOrStartOver();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.setInfoViewFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1582359908_518ed9ccc7 outer;
    final AudioItem item;

    Audioplayer_1582359908_518ed9ccc7_InfoFallback(Audioplayer_1582359908_518ed9ccc7 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}

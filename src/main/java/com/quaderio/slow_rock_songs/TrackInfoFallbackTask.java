/*
 * Runnable that fills the player's track info from the item alone: title and description come from
 * it, artist, album, year and comment are blanked, then dialog 2 is shown.
 */
package com.quaderio.slow_rock_songs;

final class TrackInfoFallbackTask implements Runnable {
	final Audioplayer_1582362882_3f2ba0292e outer;
    final AudioItem item;

    TrackInfoFallbackTask(Audioplayer_1582362882_3f2ba0292e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoData();
        // Unlike TrackInfoReadyCallback, playback restarts before the fields are filled.
        outer.playOrStartOver();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.setInfoViewFields();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
	
}

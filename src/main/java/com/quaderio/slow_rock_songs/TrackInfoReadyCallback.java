/*
 * Copies fetched track info for one audio item into the player's info fields, with title and
 * description taken from the item, then restarts playback and shows dialog 2.
 */
package com.quaderio.slow_rock_songs;

final class TrackInfoReadyCallback implements InfoListener {

	final Audioplayer_1582362882_3f2ba0292e outer;
	final AudioItem item;

	TrackInfoReadyCallback(Audioplayer_1582362882_3f2ba0292e outer,AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfoData();
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.setInfoViewFields();
        outer.trackInfoLoaded = true;
        outer.playOrStartOver();
        outer.showDialog(2);
    }
	
}

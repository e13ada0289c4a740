/*
 * Takes the track info for one item and shows it in dialog 2 after closing dialog 3. Artist, album
 * and year come from the info, or stay blank when it is null, while title and URL come from the
 * item. Playback starts only after the fields are set.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582360474_0fd825d2e8_InfoListener implements InfoListener {
	final Audioplayer_1582360474_0fd825d2e8 outer;
	final AudioItem item;
	Audioplayer_1582360474_0fd825d2e8_InfoListener(Audioplayer_1582360474_0fd825d2e8 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfoData();
		outer.detailsTitle = item.title;
		if ( info != null ) {
			outer.detailsArtist = info.artist;
			outer.detailsAlbum = info.album;
			outer.detailsYear = info.year;
		} else {
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsYear = "";
		}
		outer.detailsComment = "";
		outer.detailsUrl = item.location;
		outer.setInfoViewFields();
		outer.detailsShown = true;
		outer.playOrStartOver();
		outer.showDialog(2);
	}
}

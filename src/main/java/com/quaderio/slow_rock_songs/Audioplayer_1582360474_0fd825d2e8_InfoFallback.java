/*
 * Runnable that shows dialog 2 using only what the item itself holds: it closes dialog 3, resets
 * the track data, starts or restarts playback, fills in the title and location, and blanks the
 * other fields before opening the dialog.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582360474_0fd825d2e8_InfoFallback implements Runnable {
	final Audioplayer_1582360474_0fd825d2e8 outer;
	final AudioItem item;
	Audioplayer_1582360474_0fd825d2e8_InfoFallback(Audioplayer_1582360474_0fd825d2e8 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoData();
		outer.playOrStartOver();
		outer.detailsTitle = item.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsYear = "";
		outer.detailsComment = "";
		outer.detailsUrl = item.location;
		outer.setInfoViewFields();
		outer.detailsShown = true;
		outer.showDialog(2);
	}
}

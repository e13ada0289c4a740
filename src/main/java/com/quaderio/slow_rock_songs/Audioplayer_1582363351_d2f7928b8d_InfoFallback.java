/*
 * Runnable that shows the activity's info dialog filled from the item alone: it uses the item's
 * title and location and leaves artist, album, genre and comment empty.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582363351_d2f7928b8d_InfoFallback implements Runnable
{
	final Audioplayer_1582363351_d2f7928b8d activity;
	final AudioItem item;

	Audioplayer_1582363351_d2f7928b8d_InfoFallback(final Audioplayer_1582363351_d2f7928b8d activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfoData();
		// Playback is resumed or restarted before the fields are filled, whereas the track-info
		// listener does this after.
		activity.playOrStartOver();
		activity.dialogTitle = this.item.title;
		activity.dialogArtist = "";
		activity.dialogAlbum = "";
		activity.dialogGenre = "";
		activity.dialogComment = "";
		activity.dialogLocation = this.item.location;
		activity.setInfoViewFields();
		// The shown flag is set before showDialog(2) is called.
		activity.infoDialogShown = true;
		activity.showDialog(2);
	}
}

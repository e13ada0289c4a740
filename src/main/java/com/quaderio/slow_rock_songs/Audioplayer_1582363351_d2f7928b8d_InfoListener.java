/*
 * Callback that receives looked-up track details and shows them in the activity's info dialog. It
 * removes dialog 3, takes title and location from the item and artist, album and genre from the
 * track, then resumes playback and shows dialog 2.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582363351_d2f7928b8d_InfoListener implements InfoListener
{
	final Audioplayer_1582363351_d2f7928b8d activity;
	final AudioItem item;

	Audioplayer_1582363351_d2f7928b8d_InfoListener(final Audioplayer_1582363351_d2f7928b8d activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track)
	{
		activity.removeDialog(3);
		activity.resetTrackInfoData();
		activity.dialogTitle = this.item.title;
		// A null track gives empty strings rather than nulls, so setInfoViewFields always receives
		// text for these fields.
		if (track != null)
		{
			activity.dialogArtist = track.artist;
			activity.dialogAlbum = track.album;
			activity.dialogGenre = track.genre;
		}
		else
		{
			activity.dialogArtist = "";
			activity.dialogAlbum = "";
			activity.dialogGenre = "";
		}
		activity.dialogComment = "";
		activity.dialogLocation = this.item.location;
		activity.setInfoViewFields();
		activity.infoDialogShown = true;
		activity.playOrStartOver();
		activity.showDialog(2);
	}
}

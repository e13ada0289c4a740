package com.quaderio.slow_rock_songs;

final class Audioplayer_1582363351_d2f7928b8d_InfoListener implements InfoListener
{
	final Audioplayer_1582363351_d2f7928b8d this$0;
	final AudioItem item;

	Audioplayer_1582363351_d2f7928b8d_InfoListener(final Audioplayer_1582363351_d2f7928b8d this$0, final AudioItem item)
	{
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. The dialog fields are filled before
	 * showDialog(2) so the dialog can read them. A null track leaves artist, album and genre
	 * blank.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo track)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfoData();
		this$0.dialogTitle = this.item.title;
		if (track != null)
		{
			this$0.dialogArtist = track.artist;
			this$0.dialogAlbum = track.album;
			this$0.dialogGenre = track.genre;
		}
		else
		{
			this$0.dialogArtist = "";
			this$0.dialogAlbum = "";
			this$0.dialogGenre = "";
		}
		this$0.dialogComment = "";
		this$0.dialogLocation = this.item.location;
		this$0.setInfoViewFields();
		this$0.infoDialogShown = true;
		this$0.playOrStartOver();
		this$0.showDialog(2);
	}
}

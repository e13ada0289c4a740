package com.quaderio.slow_rock_songs;

final class Audioplayer_1582363351_d2f7928b8d_InfoFallback implements Runnable
{
	final Audioplayer_1582363351_d2f7928b8d this$0;
	final AudioItem item;

	Audioplayer_1582363351_d2f7928b8d_InfoFallback(final Audioplayer_1582363351_d2f7928b8d this$0, final AudioItem item)
	{
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Fallback when no track info is available. It shows dialog 2 with the item's title and
	 * location and blank metadata, as for a null track.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfoData();
		this$0.playOrStartOver();
		this$0.dialogTitle = this.item.title;
		this$0.dialogArtist = "";
		this$0.dialogAlbum = "";
		this$0.dialogGenre = "";
		this$0.dialogComment = "";
		this$0.dialogLocation = this.item.location;
		this$0.setInfoViewFields();
		this$0.infoDialogShown = true;
		this$0.showDialog(2);
	}
}

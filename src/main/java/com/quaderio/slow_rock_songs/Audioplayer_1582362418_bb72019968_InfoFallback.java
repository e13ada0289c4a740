/*
 * Runnable used when no track info is available for an item: it removes dialog 3, clears the info
 * data, starts playback, fills only the title and link from the item, sets getInfo and shows
 * dialog 2.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582362418_bb72019968_InfoFallback implements Runnable
{
	final Audioplayer_1582362418_bb72019968 player;
	final AudioItem item;

	Audioplayer_1582362418_bb72019968_InfoFallback(Audioplayer_1582362418_bb72019968 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);

		player.resetTrackInfoData();

		player.playOrStartOver();

		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoDescription = "";
		player.infoLinkText = "";
		player.infoLink = item.location;

		player.setInfoViewFields();

		player.getInfo = true;

		player.showDialog(2);
	}
}

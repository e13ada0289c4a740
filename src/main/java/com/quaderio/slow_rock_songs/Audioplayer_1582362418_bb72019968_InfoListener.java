/*
 * Info callback for one AudioItem that removes dialog 3, resets the info data, and takes the title
 * and link from the item and the artist, album and description from the lookup. Unlike the
 * fallback runnable, it fills the fields first and only then starts playback and shows dialog 2.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582362418_bb72019968_InfoListener implements InfoListener
{
	final Audioplayer_1582362418_bb72019968 player;
	final AudioItem item;

	Audioplayer_1582362418_bb72019968_InfoListener(Audioplayer_1582362418_bb72019968 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		player.removeDialog(3);

		player.resetTrackInfoData();

		player.infoTitle = item.title;
		// A null lookup result leaves these three fields empty, as in the fallback.
		if (null != trackInfo)
		{
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoDescription = trackInfo.description;
		}
		else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoDescription = "";
		}
		player.infoLinkText = "";
		player.infoLink = item.location;

		player.setInfoViewFields();

		player.getInfo = true;

		player.playOrStartOver();
		player.showDialog(2);
	}
}

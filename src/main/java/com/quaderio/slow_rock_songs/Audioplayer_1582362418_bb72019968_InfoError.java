/*
 * Runnable that, when run on the player, removes its dialog 3 and shows a long toast saying the
 * track info could not be retrieved.
 */
package com.quaderio.slow_rock_songs;

import android.widget.Toast;

final class Audioplayer_1582362418_bb72019968_InfoError implements Runnable
{
	final Audioplayer_1582362418_bb72019968 player;

	Audioplayer_1582362418_bb72019968_InfoError(Audioplayer_1582362418_bb72019968 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);

		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

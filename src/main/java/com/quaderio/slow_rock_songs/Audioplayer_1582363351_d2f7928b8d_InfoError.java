/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.quaderio.slow_rock_songs;

import android.widget.Toast;

final class Audioplayer_1582363351_d2f7928b8d_InfoError implements Runnable
{
	final Audioplayer_1582363351_d2f7928b8d activity;

	Audioplayer_1582363351_d2f7928b8d_InfoError(final Audioplayer_1582363351_d2f7928b8d activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

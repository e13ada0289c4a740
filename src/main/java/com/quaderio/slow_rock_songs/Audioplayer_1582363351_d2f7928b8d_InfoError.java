package com.quaderio.slow_rock_songs;

import android.widget.Toast;

final class Audioplayer_1582363351_d2f7928b8d_InfoError implements Runnable
{
	final Audioplayer_1582363351_d2f7928b8d this$0;

	Audioplayer_1582363351_d2f7928b8d_InfoError(final Audioplayer_1582363351_d2f7928b8d this$0)
	{
		super();
		this.this$0 = this$0;
	}

	/**
	 * Closes dialog 3 and reports the failure in a long toast instead of showing the info dialog.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

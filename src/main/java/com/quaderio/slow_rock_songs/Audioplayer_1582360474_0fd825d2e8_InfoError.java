/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained,
 * using the outer activity as the toast's context.
 */
package com.quaderio.slow_rock_songs;

import android.widget.Toast;

final class Audioplayer_1582360474_0fd825d2e8_InfoError implements Runnable {
	final Audioplayer_1582360474_0fd825d2e8 outer;
	Audioplayer_1582360474_0fd825d2e8_InfoError(Audioplayer_1582360474_0fd825d2e8 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}

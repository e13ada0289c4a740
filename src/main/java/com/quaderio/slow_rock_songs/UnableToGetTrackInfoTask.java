/*
 * Runnable that removes dialog 3 on the outer activity and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.quaderio.slow_rock_songs;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	final Audioplayer_1582362882_3f2ba0292e outer;

    UnableToGetTrackInfoTask(Audioplayer_1582362882_3f2ba0292e outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The info fields and trackInfoLoaded are left unchanged.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
}

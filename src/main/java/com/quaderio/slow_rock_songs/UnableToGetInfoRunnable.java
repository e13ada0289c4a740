/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string,
 * without filling any track info or starting playback.
 */
package com.quaderio.slow_rock_songs;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audioplayer_1582359306_f179b6cc02 activity;

    UnableToGetInfoRunnable(Audioplayer_1582359306_f179b6cc02 activity) {

        this.activity = activity;
    }

    @Override
    public final void run() {

        // 3: loading dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.quaderio.slow_rock_songs;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched.
 */
final class Audioplayer_1582361339_2d21e26097_InfoError implements Runnable {
    final Audioplayer_1582361339_2d21e26097 activity;

    Audioplayer_1582361339_2d21e26097_InfoError(Audioplayer_1582361339_2d21e26097 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}

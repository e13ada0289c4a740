/*
 * Runnable that removes the managed dialog with id 3 from activity, then shows a long toast with
 * the unable_to_get_track_info string; no info field or flag changes.
 */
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
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.quaderio.slow_rock_songs;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched.
 */
final class Audioplayer_1582361339_2d21e26097_InfoError implements Runnable {
    final Audioplayer_1582361339_2d21e26097 this$0;

    Audioplayer_1582361339_2d21e26097_InfoError(Audioplayer_1582361339_2d21e26097 audioplayer_1582361339_2d21e) {
        this$0 = audioplayer_1582361339_2d21e;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, com.quaderio.slow_rock_songs.R.string.unable_to_get_track_info, 1).show();
    }
}

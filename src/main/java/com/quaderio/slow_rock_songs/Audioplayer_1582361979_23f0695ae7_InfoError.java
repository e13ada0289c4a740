package com.quaderio.slow_rock_songs;

import android.widget.Toast;

/**
 * Clears dialog 3 and shows a toast instead of dialog 2. trackInfoReady is left unchanged.
 */
final class Audioplayer_1582361979_23f0695ae7_InfoError
  implements Runnable
{

    Audioplayer_1582361979_23f0695ae7_InfoError(Audioplayer_1582361979_23f0695ae7 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1582361979_23f0695ae7 outer;
}

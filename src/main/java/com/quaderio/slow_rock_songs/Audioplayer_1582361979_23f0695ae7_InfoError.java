/*
 * A Runnable that removes the activity's dialog with id 3 and then shows a long toast saying track
 * info could not be fetched.
 */
package com.quaderio.slow_rock_songs;

import android.widget.Toast;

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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1582361979_23f0695ae7 outer;
}

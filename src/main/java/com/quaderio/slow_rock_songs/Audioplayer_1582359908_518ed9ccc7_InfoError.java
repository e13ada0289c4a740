/*
 * Runnable that reports a failed track-info lookup: it removes the managed dialog with id 3 from
 * outer, then shows a long toast using outer as the Context.
 */
package com.quaderio.slow_rock_songs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast.
 */
final class Audioplayer_1582359908_518ed9ccc7_InfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1582359908_518ed9ccc7 outer;

    Audioplayer_1582359908_518ed9ccc7_InfoError(Audioplayer_1582359908_518ed9ccc7 outer)
    {
        this.outer = outer;
    }
}

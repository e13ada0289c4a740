/*
 * Runs on the owner to close dialog 3 and then report, in a long toast, that the track info could
 * not be got.
 */
package com.quaderio.slow_rock_songs;

import android.widget.Toast;

final class Audioplayer_1582358616_eacaa06c55_InfoError
    implements Runnable
{

    final Audioplayer_1582358616_eacaa06c55 owner;

    Audioplayer_1582358616_eacaa06c55_InfoError(Audioplayer_1582358616_eacaa06c55 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

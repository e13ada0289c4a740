/*
 * Passes the source resolver's callbacks for one AudioItem to the activity: a result goes to
 * setAudioPath together with that item, and status messages may update statusMessage.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582361979_23f0695ae7_SourceListener
  implements SourceResolver.SourceListener
{

    Audioplayer_1582361979_23f0695ae7_SourceListener(Audioplayer_1582361979_23f0695ae7 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onSourceResult(SourceResult result)
    {
        outer.setAudioPath(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only status codes -3 and -1 keep their message.
        if(code == -3 || code == -1)
            outer.statusMessage = message;
    }

    final Audioplayer_1582361979_23f0695ae7 outer;
    final AudioItem item;
}

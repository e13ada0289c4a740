package com.quaderio.slow_rock_songs;

/**
 * Bound to one item, so each source result is handed back to the activity together with the item
 * it was requested for.
 */
final class Audioplayer_1582361979_23f0695ae7_SourceListener
  implements SourceResolver.SourceListener
{

    Audioplayer_1582361979_23f0695ae7_SourceListener(Audioplayer_1582361979_23f0695ae7 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onSourceResult(SourceResult sourceresult)
    {
        outer.setAudioPath(item, sourceresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep their message.
        if(i == -3 || i == -1)
            outer.statusMessage = s;
    }

    final Audioplayer_1582361979_23f0695ae7 outer;
    final AudioItem item;
}

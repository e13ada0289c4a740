package com.quaderio.slow_rock_songs;

/**
 * Passes the resolved source for item to the outer player. On status -3 or -1 it keeps the message
 * in sourceErrorMessage.
 */
final class Audioplayer_1582359908_518ed9ccc7_SourceListener implements SourceResolver.SourceListener
{

    @Override
    public final void onSourceResult(SourceResult sourceresult)
    {
        outer.setAudioPath(item, sourceresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Any other status code leaves the previous sourceErrorMessage in place.
        if(i == -3 || i == -1)
            outer.sourceErrorMessage = s;
    }

    final Audioplayer_1582359908_518ed9ccc7 outer;
    final AudioItem item;

    Audioplayer_1582359908_518ed9ccc7_SourceListener(Audioplayer_1582359908_518ed9ccc7 audioplayer_1582359908_518ed9ccc7, AudioItem audioitem)
    {
        outer = audioplayer_1582359908_518ed9ccc7;
        item = audioitem;
    }
}

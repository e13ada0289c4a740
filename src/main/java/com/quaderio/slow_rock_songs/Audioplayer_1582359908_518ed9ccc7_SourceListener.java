/*
 * Hands the resolved source for one item to outer.setAudioPath and records the message of status
 * codes -3 and -1 in outer.sourceErrorMessage.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582359908_518ed9ccc7_SourceListener implements SourceResolver.SourceListener
{

    @Override
    public final void onSourceResult(SourceResult result)
    {
        outer.setAudioPath(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Other codes leave the stored message unchanged.
        if(code == -3 || code == -1)
            outer.sourceErrorMessage = message;
    }

    final Audioplayer_1582359908_518ed9ccc7 outer;
    final AudioItem item;

    Audioplayer_1582359908_518ed9ccc7_SourceListener(Audioplayer_1582359908_518ed9ccc7 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}

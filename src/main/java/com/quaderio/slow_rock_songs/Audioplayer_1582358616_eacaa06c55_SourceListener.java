/*
 * Hands each source result for one item to the owner's setAudioPath, and keeps a status message in
 * the owner's lastSourceMessage only when its code is -3 or -1.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582358616_eacaa06c55_SourceListener
    implements SourceResolver.SourceListener
{

    final Audioplayer_1582358616_eacaa06c55 owner;
    final AudioItem item;

    Audioplayer_1582358616_eacaa06c55_SourceListener(Audioplayer_1582358616_eacaa06c55 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSourceResult(SourceResult result)
    {
        owner.setAudioPath(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Any other code leaves the stored message as it was.
        if (code == -3 || code == -1)
        {
            owner.lastSourceMessage = message;
        }
    }
}

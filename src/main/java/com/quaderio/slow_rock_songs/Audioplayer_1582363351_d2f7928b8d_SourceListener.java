/*
 * Forwards source resolution for one item to the activity: a result is passed to setAudioPath
 * together with the item, and status messages are kept only for some codes.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582363351_d2f7928b8d_SourceListener implements SourceResolver.SourceListener
{
	final Audioplayer_1582363351_d2f7928b8d activity;
	final AudioItem item;

	Audioplayer_1582363351_d2f7928b8d_SourceListener(final Audioplayer_1582363351_d2f7928b8d activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onSourceResult(final SourceResult track)
	{
		activity.setAudioPath(this.item, track);
	}

	@Override
	public final void onStatus(final String message, final int code)
	{
		// Only codes -3 and -1 store the message; other codes leave the activity's errorMessage
		// unchanged.
		if (code == -3 || code == -1)
		{
			activity.errorMessage = message;
		}
	}
}

package com.quaderio.slow_rock_songs;

/**
 * Source callback for one AudioItem. The result goes to setAudioPath for that item, and messages
 * with codes other than -3 and -1 are ignored.
 */
final class Audioplayer_1582362418_bb72019968_SourceListener implements SourceResolver.SourceListener
{
	final Audioplayer_1582362418_bb72019968 player;
	final AudioItem item;

	Audioplayer_1582362418_bb72019968_SourceListener(Audioplayer_1582362418_bb72019968 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onSourceResult(final SourceResult result)
	{
		player.setAudioPath(item, result);
	}

	@Override
	public final void onStatus(final String message, final int code)
	{
		// only these codes keep their message
		if ((-3 == code) || (-1 == code))
		{
			player.sourceErrorMessage = message;
		}
	}
}

/*
 * Relays a source resolver's callbacks for one audio item to the player: results reach
 * setAudioPath, and some status messages become its last error message.
 */
package com.quaderio.slow_rock_songs;

final class PlayerItemListener implements SourceResolver.SourceListener {
	final Audioplayer_1582362882_3f2ba0292e outer;
    final AudioItem item;

    PlayerItemListener(Audioplayer_1582362882_3f2ba0292e outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onSourceResult(SourceResult src) {
    	outer.setAudioPath(item, src);
    }

	@Override
	public final void onStatus(String message, int code) {
		// Remember the message for status codes -3 and -1.
		if(code==-3||code==-1)
		{
			// Other codes leave the previous message in place.
			outer.lastErrorMessage = message;
		}
	}
	
}

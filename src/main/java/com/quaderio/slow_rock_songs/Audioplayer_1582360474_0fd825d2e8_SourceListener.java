/*
 * Source callbacks for one item: a resolved result goes to the outer setAudioPath together with
 * that item, and a status report keeps its message in errorMessage only for error types -3 and -1.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582360474_0fd825d2e8_SourceListener implements SourceResolver.SourceListener {
	final Audioplayer_1582360474_0fd825d2e8 outer;
	final AudioItem item;
	Audioplayer_1582360474_0fd825d2e8_SourceListener(Audioplayer_1582360474_0fd825d2e8 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onSourceResult(SourceResult result) {
		outer.setAudioPath(item, result);
	}
	@Override
	public final void onStatus(String errorString, int errorType) {
		if ( errorType == -3 || errorType == -1 ) {
			outer.errorMessage = errorString;
		}
	}
}

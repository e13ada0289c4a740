/*
 * Relays source resolution for one AudioItem to the activity. A result is passed with the item to
 * setAudioPath, and a status message is stored as sourceErrorMessage only for codes -3 and -1; all
 * other codes are ignored.
 */
package com.quaderio.slow_rock_songs;

final class SourceLoadListener implements SourceResolver.SourceListener {

    final Audioplayer_1582359306_f179b6cc02 activity;
    final AudioItem item;

    SourceLoadListener(Audioplayer_1582359306_f179b6cc02 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSourceResult(SourceResult source) {

        activity.setAudioPath(item, source);
    }

    @Override
    public final void onStatus(String message, int code) {

        if (code == -3 || code == -1) {
            activity.sourceErrorMessage = message;
        }
    }
}

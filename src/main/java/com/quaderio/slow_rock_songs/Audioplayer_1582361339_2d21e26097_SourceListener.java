/*
 * Passes source results for one AudioItem to the activity's setAudioPath, together with that item,
 * and keeps a status message only for codes -1 and -3.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582361339_2d21e26097_SourceListener implements SourceResolver.SourceListener {
    final Audioplayer_1582361339_2d21e26097 activity;

    final AudioItem item;

    Audioplayer_1582361339_2d21e26097_SourceListener(Audioplayer_1582361339_2d21e26097 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSourceResult(SourceResult result) {
        activity.setAudioPath(item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Any other code leaves the activity's errorMessage unchanged.
        if (code == -3 || code == -1) {
            activity.errorMessage = message;
        }
    }
}

package com.quaderio.slow_rock_songs;

/**
 * Source listener for a single audio item.
 */
final class Audioplayer_1582361339_2d21e26097_SourceListener implements SourceResolver.SourceListener {
    final Audioplayer_1582361339_2d21e26097 this$0;

    final AudioItem val$item;

    Audioplayer_1582361339_2d21e26097_SourceListener(Audioplayer_1582361339_2d21e26097 audioplayer_1582361339_2d21e, AudioItem audioitem) {
        this$0 = audioplayer_1582361339_2d21e;
        val$item = audioitem;
    }

    @Override
    public final void onSourceResult(SourceResult result) {
        this$0.setAudioPath(val$item, result);
    }

    @Override
    public final void onStatus(String errorMessage, int parserFileError) {
        // Only codes -3 and -1 keep the message. Other error codes are ignored.
        if (parserFileError == -3 || parserFileError == -1) {
            this$0.errorMessage = errorMessage;
        }
    }
}

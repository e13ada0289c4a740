package com.quaderio.slow_rock_songs;

/**
 * Fallback with no track info. It shows the item's title and path with empty metadata.
 */
final class Audioplayer_1582361339_2d21e26097_InfoFallback implements Runnable {
    final Audioplayer_1582361339_2d21e26097 this$0;

    final AudioItem val$item;

    Audioplayer_1582361339_2d21e26097_InfoFallback(Audioplayer_1582361339_2d21e26097 audioplayer_1582361339_2d21e, AudioItem audioitem) {
        this$0 = audioplayer_1582361339_2d21e;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfoData();
        this$0.playOrStartOver();
        // Fields are filled here after the same two calls the info listener makes, but in reverse
        // order.
        this$0.trackTitle = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.trackPath = val$item.location;
        this$0.setInfoViewFields();
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}

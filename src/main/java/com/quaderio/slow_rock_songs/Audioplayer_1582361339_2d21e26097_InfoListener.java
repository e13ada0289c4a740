package com.quaderio.slow_rock_songs;

/**
 * Fills the track fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1582361339_2d21e26097_InfoListener implements InfoListener {
    final Audioplayer_1582361339_2d21e26097 this$0;

    final AudioItem val$item;

    Audioplayer_1582361339_2d21e26097_InfoListener(Audioplayer_1582361339_2d21e26097 audioplayer_1582361339_2d21e, AudioItem audioitem) {
        this$0 = audioplayer_1582361339_2d21e;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoData();
        this$0.trackTitle = val$item.title;
        if (trackinfo != null) {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.comment = "";
        this$0.trackPath = val$item.location;
        this$0.setInfoViewFields();
        // Set only after all fields are filled.
        this$0.infoLoaded = true;
        this$0.playOrStartOver();
        this$0.showDialog(2);
    }
}

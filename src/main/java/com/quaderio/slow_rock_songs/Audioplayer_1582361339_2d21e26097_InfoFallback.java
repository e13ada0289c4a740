/*
 * Fills the activity's track info from the AudioItem alone: it swaps dialog 3 for dialog 2, blanks
 * artist, album, genre and comment, and takes the title and path from the item.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582361339_2d21e26097_InfoFallback implements Runnable {
    final Audioplayer_1582361339_2d21e26097 activity;

    final AudioItem item;

    Audioplayer_1582361339_2d21e26097_InfoFallback(Audioplayer_1582361339_2d21e26097 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoData();
        activity.playOrStartOver();
        activity.trackTitle = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.trackPath = item.location;
        activity.setInfoViewFields();
        // Marked loaded only after setInfoViewFields has shown the values set above.
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}

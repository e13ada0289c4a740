/*
 * Holds one activity and one item; onTrackInfo copies the item's title and location, plus tag
 * values when present, into activity before opening dialog 2.
 */
package com.quaderio.slow_rock_songs;

/**
 * Fills the track fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1582361339_2d21e26097_InfoListener implements InfoListener {
    final Audioplayer_1582361339_2d21e26097 activity;

    final AudioItem item;

    Audioplayer_1582361339_2d21e26097_InfoListener(Audioplayer_1582361339_2d21e26097 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoData();
        activity.trackTitle = item.title;
        // Null blanks artist, album and genre, so they never keep values from an earlier call. For
        // example, null for an item titled "X" gives the fields {"X", "", "", "", "", location}.
        if (trackInfo != null) {
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
            activity.genre = trackInfo.genre;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.comment = "";
        activity.trackPath = item.location;
        activity.setInfoViewFields();
        // Set only after all fields are filled.
        activity.infoLoaded = true;
        // Called after the fields and the flag are set; the fallback calls it before setting any
        // field.
        activity.playOrStartOver();
        activity.showDialog(2);
    }
}

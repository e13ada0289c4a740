/*
 * Handles track info arriving for one AudioItem. It closes dialog 3, then clears and refills the
 * activity's track-info fields: artist and title come from the item, and id, image URL and
 * description come from the info, or are empty strings when the info is null. It then starts
 * playback and opens dialog 2.
 */
package com.quaderio.slow_rock_songs;

final class InfoLoadListener implements InfoListener {

    final Audioplayer_1582359306_f179b6cc02 activity;
    final AudioItem item;

    InfoLoadListener(Audioplayer_1582359306_f179b6cc02 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // 3: loading dialog, 2: track info dialog
        activity.removeDialog(3);
        activity.resetTrackInfoData();
        activity.trackInfoArtist = item.artist;
        if (trackInfo != null) {
            activity.trackInfoId = trackInfo.id;
            activity.trackInfoImageUrl = trackInfo.imageUrl;
            activity.trackInfoDescription = trackInfo.description;
        } else {
            activity.trackInfoId = "";
            activity.trackInfoImageUrl = "";
            activity.trackInfoDescription = "";
        }
        // The stream URL is cleared even when info is present.
        activity.trackInfoStreamUrl = "";
        activity.trackInfoTitle = item.title;
        activity.setInfoViewFields();
        // Marked loaded only after every field is filled, and before playOrStartOver and the
        // track-info dialog.
        activity.trackInfoLoaded = true;
        activity.playOrStartOver();
        activity.showDialog(2);
    }
}

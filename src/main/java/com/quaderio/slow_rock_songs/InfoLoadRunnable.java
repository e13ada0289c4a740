package com.quaderio.slow_rock_songs;

final class InfoLoadRunnable implements Runnable {

    final Audioplayer_1582359306_f179b6cc02 activity;
    final AudioItem item;

    InfoLoadRunnable(Audioplayer_1582359306_f179b6cc02 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback without TrackInfo: only artist and title come from the item, the rest are empty
     * strings. playOrStartOver runs here before the fields are filled.
     */
    @Override
    public final void run() {

        // 3: loading dialog, 2: track info dialog
        activity.removeDialog(3);
        activity.resetTrackInfoData();
        activity.playOrStartOver();
        activity.trackInfoArtist = item.artist;
        activity.trackInfoId = "";
        activity.trackInfoImageUrl = "";
        activity.trackInfoDescription = "";
        activity.trackInfoStreamUrl = "";
        activity.trackInfoTitle = item.title;
        activity.setInfoViewFields();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}

/*
 * Receives track info for one AudioItem, fills the activity's info fields and marks the info
 * ready, then calls playOrStartOver() and shows dialog 2.
 */
package com.quaderio.slow_rock_songs;

final class Audioplayer_1582361979_23f0695ae7_InfoListener
  implements InfoListener
{

    Audioplayer_1582361979_23f0695ae7_InfoListener(Audioplayer_1582361979_23f0695ae7 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfoData();
        outer.infoTitle = item.title;
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoComment = trackInfo.comment;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
        }
        outer.infoDetails = "";
        outer.infoLocation = item.location;
        // The view fields are set before trackInfoReady is raised and before dialog 2 is shown, so
        // the dialog opens with the new values.
        outer.setInfoViewFields();
        outer.trackInfoReady = true;
        outer.playOrStartOver();
        outer.showDialog(2);
    }

    final Audioplayer_1582361979_23f0695ae7 outer;
    final AudioItem item;
}

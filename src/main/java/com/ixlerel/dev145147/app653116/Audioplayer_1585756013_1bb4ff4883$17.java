package com.ixlerel.dev145147.app653116;

/**
 * A class to listen for track info of an AudioItem.
 *
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {

    final Audioplayer_1585756013_1bb4ff4883 activity;
    final AudioItem item;

    AudioItemTrackInfoListener(Audioplayer_1585756013_1bb4ff4883 theActivity, AudioItem item) {
        activity = theActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup stopped before dialog 2 is shown.
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        } else {
            // A null result still opens the dialog, with these fields blank.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment is always cleared, even when track info is present.
        activity.trackInfoComment = "";
        activity.trackInfoLocation = item.location;
        activity.updateTrackInfoText();
        activity.trackInfoDialogShown = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}

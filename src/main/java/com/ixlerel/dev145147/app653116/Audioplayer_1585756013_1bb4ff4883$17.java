/*
 * Receives loaded stream metadata for one AudioItem and copies it, with the item's title and
 * description, into the activity's track-info fields, then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev145147.app653116;

/**
 * A class to listen for track info of an AudioItem.
 *
 */
final class AudioItemTrackInfoListener implements MetadataListener {

    final Audioplayer_1585749137_c91f6ac39f activity;
    final AudioItem item;

    AudioItemTrackInfoListener(Audioplayer_1585749137_c91f6ac39f theActivity, AudioItem item) {
        activity = theActivity;
        this.item = item;
    }

    @Override
    public final void metadataLoaded(StreamMetadata trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog: artist, album and year become empty strings rather
        // than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always reset, whether or not metadata arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

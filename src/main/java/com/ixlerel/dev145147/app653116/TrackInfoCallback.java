/*
 * Handles loaded metadata for one audio item. It closes dialog 3, clears the owner's pending task
 * and item, fills the owner's track-info fields and opens dialog 2.
 */
package com.ixlerel.dev145147.app653116;

final class TrackInfoCallback implements MetadataListener {

    final Audioplayer_1585752153_6814a73e16 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1585752153_6814a73e16 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void metadataLoaded(StreamMetadata musicInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to blank strings
        // instead of null.
        if (musicInfo != null) {
            owner.trackInfoArtist = musicInfo.artist;
            owner.trackInfoAlbum = musicInfo.album;
            owner.trackInfoYear = musicInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // All fields are set before showDialog, whose onPrepareDialog shows them.
        owner.showDialog(2);
    }
}

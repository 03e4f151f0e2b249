/*
 * When stream metadata arrives, copies the item's title and description and the metadata's artist,
 * album and year into the player's track-info fields, clears the pending lookup, and shows dialog
 * 2 in place of dialog 3.
 */
package com.ixlerel.dev145147.app653116;

final class TrackInfoDialogCallback implements MetadataListener {

    final Audioplayer_1585749137_c91f6ac39f player;
    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer_1585749137_c91f6ac39f player, AudioItem item) {

        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public void metadataLoaded(StreamMetadata trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown. trackInfoShoutcast is always cleared.
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.gettingTrackInfoItem = null;
        player.trackInfoTitle = item.title;
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        }
        else {
            // With no metadata, these fields are set to empty strings rather than left alone, so
            // values from an earlier track never show in the dialog.
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;
        player.showDialog(2); // This call doesn't block
    }
}

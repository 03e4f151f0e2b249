/*
 * Receives the result of a track-info metadata request and turns it into the player's track-info
 * dialog. It clears the request state and copies the item's title and description along with any
 * artist, album and year.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585749137_c91f6ac39f$17
    implements MetadataListener {

    final Audioplayer_1585749137_c91f6ac39f player;
    final AudioItem item;
    
    /**
     * Fills the track-info fields, then shows dialog 2, whose onPrepareDialog binds them to the
     * views. The fields must be set before showDialog.
     */
    @Override
    public final void metadataLoaded(StreamMetadata trackInfo) {
        // Removes dialog 3 and clears trackInfoTask and gettingTrackInfoItem, so the player no
        // longer treats this request as pending.
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.gettingTrackInfoItem = null;
        player.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year blanked; the shoutcast
        // field is blanked in both cases.
        if(trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    Audioplayer_1585749137_c91f6ac39f$17(Audioplayer_1585749137_c91f6ac39f player, AudioItem item) {
        this.player = player;
        this.item = item;
        
    }
}

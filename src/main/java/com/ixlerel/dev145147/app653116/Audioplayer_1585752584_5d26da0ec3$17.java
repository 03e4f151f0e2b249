/*
 * Fills the player's track-info fields from loaded metadata and the item, then removes dialog 3
 * and shows dialog 2.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585752584_5d26da0ec3$17
        implements MetadataListener
{
    final Audioplayer_1585752584_5d26da0ec3 player;
    final AudioItem item;

    Audioplayer_1585752584_5d26da0ec3$17(Audioplayer_1585752584_5d26da0ec3 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void metadataLoaded(StreamMetadata trackInfo)
    {
        player.removeDialog(3);
        // Both pending fields are cleared before the info fields are filled, so the player no
        // longer holds this request.
        player.pendingTask = null;
        player.pendingTrack = null;
        player.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings rather than null.
        if (trackInfo != null)
        {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // The shoutcast field is emptied whatever the metadata holds.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}

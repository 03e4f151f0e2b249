package com.ixlerel.dev145147.app653116;

/**
 * Closes dialog 3 and fills the outer player's fields for this item. Title and description always
 * come from the item. Artist, album and year become empty strings when trackInfo is null.
 */
final class Audioplayer_1585751842_5590991d2c$17 implements MetadataListener
{
    @Override
    public final void metadataLoaded(final StreamMetadata trackInfo)
    {
        outer.removeDialog(3);
        
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        
        outer.trackInfoTitle = item.title;
        
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;        	
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
        	outer.trackInfoArtist = "";        	
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        // Set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        
        outer.showDialog(2);
    }

    final Audioplayer_1585749137_c91f6ac39f outer;
    final AudioItem item;

    Audioplayer_1585751842_5590991d2c$17(Audioplayer_1585749137_c91f6ac39f player, AudioItem item)
    {
        outer = player;
        
        this.item = item;
    }
}

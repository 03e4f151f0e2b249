package com.ixlerel.dev145147.app653116;

/**
 * Closes dialog 3 and fills the outer player's fields for this item. Title and path always come
 * from the item. Artist, album and genre become empty strings when trackInfo is null.
 */
final class Audioplayer_1585751842_5590991d2c$17 implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        
        Audioplayer_1585751842_5590991d2c.access$5300(outer);
        
        outer.title = val$a.title;
        
        if (trackInfo != null)
        {
            outer.artist = trackInfo.artist;        	
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;
        }
        else
        {
        	outer.artist = "";        	
        	outer.album = "";
        	outer.genre = "";
        }
        
        outer.comment = "";
        outer.path = val$a.path;
        
        Audioplayer_1585751842_5590991d2c.access$5100(outer);
        // Set before dialog 2 is shown.
        outer.infoLoaded = true;
        
        Audioplayer_1585751842_5590991d2c.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1585751842_5590991d2c outer;
    final AudioItem val$a;

    Audioplayer_1585751842_5590991d2c$17(Audioplayer_1585751842_5590991d2c audioplayer_1585751842_5590991d2c, AudioItem audioitem)
    {
        outer = audioplayer_1585751842_5590991d2c;
        
        val$a = audioitem;
    }
}

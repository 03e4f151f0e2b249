package com.ixlerel.dev145147.app653116;

/**
 * Same result as a null track-info result: dialog 3 closed, title and description from the item, every
 * other field blank, then dialog 2 shown.
 */
final class Audioplayer_1585751842_5590991d2c$18 implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        
        outer.trackInfoTitle = item.title;
        
        outer.trackInfoArtist = "";        	
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }    

    final Audioplayer_1585749137_c91f6ac39f outer;
    final AudioItem item;

    Audioplayer_1585751842_5590991d2c$18(Audioplayer_1585749137_c91f6ac39f player, AudioItem item)
    {
        outer = player;
        
        this.item = item;
    }
}

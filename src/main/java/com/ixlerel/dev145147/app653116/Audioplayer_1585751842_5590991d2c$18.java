package com.ixlerel.dev145147.app653116;

/**
 * Same result as a null track-info result: dialog 3 closed, title and path from the item, every
 * other field blank, then dialog 2 shown.
 */
final class Audioplayer_1585751842_5590991d2c$18 implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        
        Audioplayer_1585751842_5590991d2c.access$5300(outer);
        Audioplayer_1585751842_5590991d2c.access$5500(outer);
        
        outer.title = val$a.title;
        
        outer.artist = "";        	
        outer.album = "";
        outer.genre = "";
        outer.comment = "";
        outer.path = val$a.path;
        
        Audioplayer_1585751842_5590991d2c.access$5100(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }    

    final Audioplayer_1585751842_5590991d2c outer;
    final AudioItem val$a;

    Audioplayer_1585751842_5590991d2c$18(Audioplayer_1585751842_5590991d2c audioplayer_1585751842_5590991d2c, AudioItem audioitem)
    {
        outer = audioplayer_1585751842_5590991d2c;
        
        val$a = audioitem;
    }
}

package com.ixlerel.dev145147.app653116;

/**
 * Handles the stream-info result for one AudioItem; a loaded stream is handed to the outer player
 * along with that item.
 */
final class Audioplayer_1585751842_5590991d2c$16 implements StreamInfoLoader.IStreamInfoListener
{
    final Audioplayer_1585751842_5590991d2c outer;
    final AudioItem val$a;
    
    @Override
    public final void onLoaded(final StreamInfo stream)
    {
        Audioplayer_1585751842_5590991d2c.access$3300(outer, val$a, stream);
    }
    
    @Override
    public final void onError(final String errorMsg, final int errorCode)
    {
        // Only codes -3 and -1 store the message on the outer player; other codes are ignored.
        switch (errorCode)
        {
            case -3:                
            case -1:
            	outer.errorMessage = errorMsg;
                break;
        }
    }

    Audioplayer_1585751842_5590991d2c$16(Audioplayer_1585751842_5590991d2c audioplayer_1585751842_5590991d2c, AudioItem audioitem)
    {
        outer = audioplayer_1585751842_5590991d2c;
        
        val$a = audioitem;
    }
}

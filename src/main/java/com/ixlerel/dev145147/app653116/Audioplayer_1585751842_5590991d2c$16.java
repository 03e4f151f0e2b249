/*
 * Forwards loaded stream metadata for its item to the outer player's showTrackInfo. For error
 * codes -3 and -1 only, it keeps the error message in the outer's lastBadHtml; all other codes are
 * ignored.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585751842_5590991d2c$16 implements MetadataListener
{
    final Audioplayer_1585749137_c91f6ac39f outer;
    final AudioItem item;
    
    @Override
    public final void metadataLoaded(final StreamMetadata stream)
    {
        outer.showTrackInfo(item, stream);
    }
    
    public final void onError(final String errorMsg, final int errorCode)
    {
        switch (errorCode)
        {
            case -3:                
            case -1:
            	outer.lastBadHtml = errorMsg;
                break;
        }
    }

    Audioplayer_1585751842_5590991d2c$16(Audioplayer_1585749137_c91f6ac39f player, AudioItem item)
    {
        outer = player;
        
        this.item = item;
    }
}

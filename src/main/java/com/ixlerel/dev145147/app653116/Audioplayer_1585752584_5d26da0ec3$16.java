/*
 * Metadata listener for one AudioItem. It keeps the html in the player's lastBadHtml for error
 * codes -3 and -1 and ignores other codes. On success, it forwards the metadata to a new
 * Audioplayer_1585752584_5d26da0ec3$17 for the same player and item.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585752584_5d26da0ec3$16
        implements MetadataListener
{
    final Audioplayer_1585752584_5d26da0ec3 player;
    final AudioItem item;

    Audioplayer_1585752584_5d26da0ec3$16(Audioplayer_1585752584_5d26da0ec3 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    public final void onLoadError(String html, int errorCode)
    {
        switch(errorCode)
        {
            case -3:
            case -1:
                player.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void metadataLoaded(StreamMetadata metadata)
    {
        new Audioplayer_1585752584_5d26da0ec3$17(player, item).metadataLoaded(metadata);
    }
}

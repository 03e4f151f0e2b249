/*
 * Runnable that shows track info for the item with no metadata. It clears the player's pending
 * task and track, takes the title and description from the item, empties the other fields, then
 * removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585752584_5d26da0ec3$18
        implements Runnable
{
    final Audioplayer_1585752584_5d26da0ec3 player;
    final AudioItem item;

    Audioplayer_1585752584_5d26da0ec3$18(Audioplayer_1585752584_5d26da0ec3 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.pendingTask = null;
        player.pendingTrack = null;
        // Sets the same field values as a null result in the listener.
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}

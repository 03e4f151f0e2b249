/*
 * Shows track-info dialog 2 for an item using only its title and description, after closing dialog
 * 3 and clearing the player's pending lookup.
 */
package com.ixlerel.dev145147.app653116;

final class ResetTrackInfoTask implements Runnable {

    final Audioplayer_1585749137_c91f6ac39f player;
    final AudioItem item;

    ResetTrackInfoTask(Audioplayer_1585749137_c91f6ac39f player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.gettingTrackInfoItem = null;
        // Any pending lookup is cleared before the fields are filled.
        player.trackInfoTitle = item.title;
        // Blanked so values from an earlier track don't appear in the dialog.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;

        player.showDialog(2); // This call doesn't block
    }
}

package com.ixlerel.dev145147.app653116;

/**
 * Shows the info dialog from the item alone, with every looked-up field blank.
 */
final class ResetTrackInfoTask implements Runnable {

    final Audioplayer_1585749403_135e3ce479 player;
    final AudioItem item;

    ResetTrackInfoTask(Audioplayer_1585749403_135e3ce479 player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        player.resetTrackInfo();
        // Any pending lookup is cancelled before the fields are filled. TrackInfoCallback cancels
        // afterwards.
        player.cancelTrackInfoLoad();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.prepareTrackInfo();
        player.showingTrackInfo = true;

        player.showDialog(2); // This call doesn't block
    }
}

package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585749137_c91f6ac39f$18 implements Runnable {

    final Audioplayer_1585749137_c91f6ac39f player;
    final AudioItem item;
    
    /**
     * Shows the track-info dialog with only the item's title and description. The other fields are
     * blanked before showDialog, whose onPrepareDialog binds them.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        player.trackInfoTask = null;
        player.gettingTrackInfoItem = null;
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.showingTrackInfo = true;
        player.showDialog(2);
        
    }

    Audioplayer_1585749137_c91f6ac39f$18(Audioplayer_1585749137_c91f6ac39f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
}

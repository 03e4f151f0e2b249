package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585749137_c91f6ac39f$18 implements Runnable {

    final Audioplayer_1585749137_c91f6ac39f this$0;
    final AudioItem item;
    
    /**
     * Shows the track-info dialog with only the item's title and description. The other fields are
     * blanked before showDialog, whose onPrepareDialog binds them.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        
    }

    Audioplayer_1585749137_c91f6ac39f$18(Audioplayer_1585749137_c91f6ac39f audioplayer_1585749137_c91f6ac39f, AudioItem audioitem) {
        this.this$0 = audioplayer_1585749137_c91f6ac39f;
        this.item = audioitem;
    }
}

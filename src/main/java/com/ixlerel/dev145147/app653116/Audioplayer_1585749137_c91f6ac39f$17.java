package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585749137_c91f6ac39f$17
    implements MetadataListener {

    final Audioplayer_1585749137_c91f6ac39f this$0;
    final AudioItem item;
    
    /**
     * Fills the track-info fields, then shows dialog 2, whose onPrepareDialog binds them to the
     * views. The fields must be set before showDialog.
     */
    @Override
    public final void metadataLoaded(StreamMetadata trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        // With a null result, artist, album and year are blanked, so nothing left over from an
        // earlier track is shown.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1585749137_c91f6ac39f$17(Audioplayer_1585749137_c91f6ac39f audioplayer_1585749137_c91f6ac39f, AudioItem audioitem) {
        this.this$0 = audioplayer_1585749137_c91f6ac39f;
        this.item = audioitem;
        
    }
}

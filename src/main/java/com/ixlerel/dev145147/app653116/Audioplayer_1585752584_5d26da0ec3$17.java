package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585752584_5d26da0ec3$17
        implements MetadataListener
{
    final Audioplayer_1585752584_5d26da0ec3 this$0;
    final AudioItem val$item;

    Audioplayer_1585752584_5d26da0ec3$17(Audioplayer_1585752584_5d26da0ec3 audioplayer_1585752584_5d26da0ec3, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1585752584_5d26da0ec3;
        this.val$item = audioitem;
    }

    @Override
    public final void metadataLoaded(StreamMetadata ti)
    {
        // Dialog 3 is removed before the outer fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year as empty strings rather than null. Title and
        // description always come from the item.
        if (ti != null)
        {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

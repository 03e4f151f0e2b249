package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585752584_5d26da0ec3$18
        implements Runnable
{
    final Audioplayer_1585752584_5d26da0ec3 this$0;
    final AudioItem val$item;

    Audioplayer_1585752584_5d26da0ec3$18(Audioplayer_1585752584_5d26da0ec3 audioplayer_1585752584_5d26da0ec3, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1585752584_5d26da0ec3;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingTrack = null;
        // Sets the same field values as a null result in the listener.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

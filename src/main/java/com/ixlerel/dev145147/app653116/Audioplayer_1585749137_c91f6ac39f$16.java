package com.ixlerel.dev145147.app653116;

/**
 * Forwards fetched stream metadata to the player screen.
 */
final class Audioplayer_1585749137_c91f6ac39f$16 implements MetadataListener {
    final Audioplayer_1585749137_c91f6ac39f this$0;
    final AudioItem item;

    Audioplayer_1585749137_c91f6ac39f$16(Audioplayer_1585749137_c91f6ac39f audioplayer_1585749137_c91f6ac39f, AudioItem audioitem) {
        this.this$0 = audioplayer_1585749137_c91f6ac39f;
        this.item = audioitem;
    }

    @Override
    public final void metadataLoaded(StreamMetadata streamMetadata) {
        this$0.showTrackInfo(item, streamMetadata);
    }

    public final void onLoadFailed(String bad_html, int error_code) {
        // Only error codes -3 and -1 record the returned HTML; any other code is ignored.
        if (error_code != -3 && error_code != -1)
            return;
        this$0.lastBadHtml = bad_html;
    }
}

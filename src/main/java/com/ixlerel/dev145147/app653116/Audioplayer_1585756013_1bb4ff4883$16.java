package com.ixlerel.dev145147.app653116;

/**
 * A class to listen for loading events of an AudioItem.
 *
 */
final class AudioItemLoadListener implements MetadataListener {

    final Audioplayer_1585749137_c91f6ac39f activity;
    final AudioItem item;

    AudioItemLoadListener(Audioplayer_1585749137_c91f6ac39f theActivity, AudioItem item) {
        activity = theActivity;
        this.item = item;
    }

    /**
     * The item is passed along so the activity knows which entry the metadata belongs to.
     */
    @Override
    public final void metadataLoaded(StreamMetadata streamMetaData) {
        activity.showTrackInfo(item, streamMetaData);
    }

    public final void onArtNameLoaded(String artNamePath, int artNameSource) {
        // Only sources -3 and -1 replace the activity's lastBadHtml
        if ((artNameSource == -3) || (artNameSource == -1)) {
            // For any other source the activity's current value is left as it is.
            activity.lastBadHtml = artNamePath;
        }
    }
}

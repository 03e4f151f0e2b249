package com.ixlerel.dev145147.app653116;

/**
 * A class to listen for loading events of an AudioItem.
 *
 */
final class AudioItemLoadListener implements MetadataFetchTask.LoadListener {

    final Audioplayer_1585756013_1bb4ff4883 activity;
    final AudioItem item;

    AudioItemLoadListener(Audioplayer_1585756013_1bb4ff4883 theActivity, AudioItem item) {
        activity = theActivity;
        this.item = item;
    }

    /**
     * The item is passed along so the activity knows which entry the metadata belongs to.
     */
    @Override
    public final void onMetadataLoaded(StreamMetadata streamMetaData) {
        activity.onItemMetadataLoaded(item, streamMetaData);
    }

    @Override
    public final void onArtNameLoaded(String artNamePath, int artNameSource) {
        // Only sources -3 and -1 replace the activity's art name path
        if ((artNameSource == -3) || (artNameSource == -1)) {
            // For any other source the activity's current path is left as it is.
            activity.artNamePath = artNamePath;
        }
    }
}

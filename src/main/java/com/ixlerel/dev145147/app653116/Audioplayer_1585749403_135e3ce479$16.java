package com.ixlerel.dev145147.app653116;

/**
 * Gets the metadata result for one item and passes it to the player.
 */
final class MetadataLoadListener implements StreamMetadataTask.LoadListener {

    final Audioplayer_1585749403_135e3ce479 player;
    final AudioItem item;

    MetadataLoadListener(Audioplayer_1585749403_135e3ce479 player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public void onLoaded(StreamMetadata metadata) {
        player.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Any other code leaves lastErrorMessage as it
        // was.
        if (code == -3 || code == -1) {
            player.lastErrorMessage = message;
        }
    }
}

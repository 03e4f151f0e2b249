package com.ixlerel.dev145147.app653116;

/**
 * Gets the metadata result for one item and passes it to the player.
 */
final class MetadataLoadListener implements MetadataListener {

    final Audioplayer_1585749137_c91f6ac39f player;
    final AudioItem item;

    MetadataLoadListener(Audioplayer_1585749137_c91f6ac39f player, AudioItem item) {
        super();
        this.player = player;
        this.item = item;
    }

    @Override
    public void metadataLoaded(StreamMetadata metadata) {
        player.showTrackInfo(item, metadata);
    }

    public void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Any other code leaves lastBadHtml as it was.
        if (code == -3 || code == -1) {
            player.lastBadHtml = message;
        }
    }
}

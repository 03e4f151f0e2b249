/*
 * Receives stream metadata for one audio item: a result is shown through the player's
 * showTrackInfo, and the HTML of certain failed loads is kept on the player.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585749137_c91f6ac39f$16 implements MetadataListener {
    final Audioplayer_1585749137_c91f6ac39f player;
    final AudioItem item;

    Audioplayer_1585749137_c91f6ac39f$16(Audioplayer_1585749137_c91f6ac39f player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void metadataLoaded(StreamMetadata streamMetadata) {
        player.showTrackInfo(item, streamMetadata);
    }

    public final void onLoadFailed(String badHtml, int errorCode) {
        // Only error codes -3 and -1 store badHtml on the player; every other code is ignored.
        if (errorCode != -3 && errorCode != -1)
            return;
        player.lastBadHtml = badHtml;
    }
}

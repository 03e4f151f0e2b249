/*
 * Listener bound to one player and one audio item. When metadata arrives it passes that item and
 * the metadata to the player's showTrackInfo. onFocusChange filters focus codes to record a file
 * path on the player.
 */
package com.ixlerel.dev145147.app653116;

final class AudioPlayerActivity$16 implements MetadataListener {

    final AudioItem audioItem;
    final Audioplayer_1585749137_c91f6ac39f audioplayer;

    AudioPlayerActivity$16(Audioplayer_1585749137_c91f6ac39f audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
	public final void metadataLoaded(StreamMetadata metadata) {
        // The metadata object is passed on exactly as received, together with the item captured at
        // construction.
        audioplayer.showTrackInfo(
                audioItem,
                metadata);
    }

    public final void onFocusChange(String filePath, int focusChange) {
        // Only codes -3 and -1 store the path as the player's lastBadHtml. Every other code
        // leaves it unchanged.
        switch (focusChange) {
            case -3:
            case -1:
                audioplayer.lastBadHtml = filePath;
                break;
        }
    }
}

/*
 * Receives metadata results for one audio item and passes successful metadata to the owner's
 * showTrackInfo. On an error with response code -3 or -1, it stores the returned HTML on the
 * owner.
 */
package com.ixlerel.dev145147.app653116;

final class MetadataLoadCallback implements MetadataListener {

    final Audioplayer_1585752153_6814a73e16 owner;
    final AudioItem item;

    MetadataLoadCallback(Audioplayer_1585752153_6814a73e16 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    @Override
    public final void metadataLoaded(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    public final void onLoadError(String badHtml, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}

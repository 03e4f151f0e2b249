/*
 * Metadata listener tied to one Audioplayer_1585749137_c91f6ac39f and one AudioItem. Loaded
 * metadata is passed to showTrackInfo for that item; on error code -3 or -1 the HTTP text is kept
 * in lastBadHtml, and other codes are ignored.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585756223_5d06a350af$16 implements MetadataListener {
	final Audioplayer_1585749137_c91f6ac39f outer;
	final AudioItem item;

	Audioplayer_1585756223_5d06a350af$16(Audioplayer_1585749137_c91f6ac39f audioPlayer, AudioItem audioItem) {
		this.outer = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void metadataLoaded(final StreamMetadata info) {
		outer.showTrackInfo(item, info);
	}

	public final void onError(final String httpText, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = httpText;
		}
	}
}

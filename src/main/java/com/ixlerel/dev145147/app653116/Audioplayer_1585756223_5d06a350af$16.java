package com.ixlerel.dev145147.app653116;

/**
 * Passes loaded stream metadata to the player for this item.
 */
final class Audioplayer_1585756223_5d06a350af$16 implements StreamMetadataLoader.LoadListener {
	final Audioplayer_1585756223_5d06a350af outer;
	final AudioItem item;

	Audioplayer_1585756223_5d06a350af$16(Audioplayer_1585756223_5d06a350af audioPlayer, AudioItem audioItem) {
		this.outer = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(final StreamMetadata info) {
		outer.handleStreamMetadata(item, info);
	}

	@Override
	public final void onError(final String httpText, final int errorCode) {
		// Only error codes -3 and -1 store the text; every other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.metadataErrorText = httpText;
		}
	}
}

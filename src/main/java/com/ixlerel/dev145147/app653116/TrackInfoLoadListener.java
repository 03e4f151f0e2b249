/*
 * Forwards loaded metadata to a new TrackInfoReadyListener for the same item. Only errors with
 * code -3 or -1 keep the response text in lastBadHtml; other codes are ignored, and an error
 * changes no dialog.
 */
package com.ixlerel.dev145147.app653116;

final class TrackInfoLoadListener implements MetadataListener {
	final Audioplayer_1585756627_56399364e2 outer;
	final AudioItem item;

	TrackInfoLoadListener(Audioplayer_1585756627_56399364e2 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void metadataLoaded(StreamMetadata metadata) {
		new TrackInfoReadyListener(this.outer, this.item).metadataLoaded(metadata);
	}

	public final void onError(String response, int errorCode) {
		if(errorCode == -3 || errorCode == -1) {
			this.outer.lastBadHtml = response;
		}

	}
}

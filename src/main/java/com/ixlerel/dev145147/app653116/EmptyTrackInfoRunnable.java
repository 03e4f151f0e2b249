/*
 * Fills the outer object's track-info fields with the item's title and description and blank
 * artist, album, year and shoutcast text. It clears the pending track task and item, swaps dialog
 * 3 for dialog 2, and marks track info as showing.
 */
package com.ixlerel.dev145147.app653116;

/**
 * Same result as a null trackInfo in TrackInfoReadyListener.
 */
final class EmptyTrackInfoRunnable implements Runnable {
	final Audioplayer_1585756627_56399364e2 outer;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audioplayer_1585756627_56399364e2 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}

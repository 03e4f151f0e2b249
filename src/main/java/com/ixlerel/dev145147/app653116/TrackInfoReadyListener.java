/*
 * Takes the metadata result for one item and writes it into the outer object's track-info fields.
 * The title and description always come from the item, and shoutcast text is always blank. It
 * clears the pending task and item and swaps dialog 3 for dialog 2.
 */
package com.ixlerel.dev145147.app653116;

final class TrackInfoReadyListener implements MetadataListener {
	final Audioplayer_1585756627_56399364e2 outer;
	final AudioItem item;

	TrackInfoReadyListener(Audioplayer_1585756627_56399364e2 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void metadataLoaded(StreamMetadata trackInfo) {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings, not null.
		if(trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}

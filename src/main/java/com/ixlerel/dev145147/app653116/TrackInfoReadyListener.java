package com.ixlerel.dev145147.app653116;

/**
 * Fills the activity's track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final Audioplayer_1585756627_56399364e2 outer;
	final AudioItem item;

	TrackInfoReadyListener(Audioplayer_1585756627_56399364e2 activity, AudioItem audioItem) {
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audioplayer_1585756627_56399364e2.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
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
		Audioplayer_1585756627_56399364e2.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audioplayer_1585756627_56399364e2.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}

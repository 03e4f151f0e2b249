package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585756223_5d06a350af$17 implements TrackInfoListener {
	final Audioplayer_1585756223_5d06a350af outer;
	final AudioItem item;

	Audioplayer_1585756223_5d06a350af$17(Audioplayer_1585756223_5d06a350af audioPlayer, AudioItem audioItem) {
		this.outer = audioPlayer;
		this.item = audioItem;
	}

	/**
	 * On a null info, the title fields are cleared to "" so values from the previous track are not
	 * shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackLocation = item.location;

		if (info != null) {
			outer.albumTitle = info.albumTitle;
			outer.artistName = info.artistName;
			outer.songTitle = info.songTitle;
		}
		else {
			outer.albumTitle = "";
			outer.artistName = "";
			outer.songTitle = "";
		}

		outer.trackComment = "";
		outer.trackNumber = item.trackNumber;
		outer.updateTrackDetails();
		// Set after updateTrackDetails and before refreshViews.
		outer.trackInfoReady = true;
		outer.refreshViews();
		outer.showDialog(2);
		return;
	}
}

/*
 * Runnable that closes dialog 3, clears the pending track-info task and item, and shows dialog 2
 * with only the item's description set and every other track-info field empty.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585756223_5d06a350af$18 implements Runnable {
	final Audioplayer_1585749137_c91f6ac39f outer;
	final AudioItem item;

	Audioplayer_1585756223_5d06a350af$18(Audioplayer_1585749137_c91f6ac39f audioPlayer, AudioItem audioItem) {
		this.outer = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoDescription = item.description;	
		outer.trackInfoAlbum = ""; outer.trackInfoArtist = ""; outer.trackInfoTitle = ""; outer.trackInfoShoutcast = "";
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}
}

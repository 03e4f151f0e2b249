package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585756223_5d06a350af$18 implements Runnable {
	final Audioplayer_1585756223_5d06a350af outer;
	final AudioItem item;

	Audioplayer_1585756223_5d06a350af$18(Audioplayer_1585756223_5d06a350af audioPlayer, AudioItem audioItem) {
		this.outer = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.refreshViews(); 
		outer.trackLocation = item.location;	
		outer.albumTitle = ""; outer.artistName = ""; outer.songTitle = ""; outer.trackComment = "";
		outer.trackNumber = item.trackNumber;
		outer.updateTrackDetails();
		outer.trackInfoReady = true;
		outer.showDialog(2);
		return;
	}
}

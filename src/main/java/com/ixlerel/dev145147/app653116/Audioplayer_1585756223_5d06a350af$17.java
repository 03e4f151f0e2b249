/*
 * Metadata listener for one AudioItem. When metadata arrives, it closes dialog 3, clears the
 * pending track-info task and item on Audioplayer_1585749137_c91f6ac39f, fills its track-info
 * fields and shows dialog 2.
 */
package com.ixlerel.dev145147.app653116;

final class Audioplayer_1585756223_5d06a350af$17 implements MetadataListener {
	final Audioplayer_1585749137_c91f6ac39f outer;
	final AudioItem item;

	Audioplayer_1585756223_5d06a350af$17(Audioplayer_1585749137_c91f6ac39f audioPlayer, AudioItem audioItem) {
		this.outer = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void metadataLoaded(final StreamMetadata info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoDescription = item.description;

		// A null info still opens dialog 2, with album, artist and title empty next to the item's
		// description.
		if (info != null) {
			outer.trackInfoAlbum = info.album;
			outer.trackInfoArtist = info.artist;
			outer.trackInfoTitle = info.getSongTitle();
		}
		else {
			outer.trackInfoAlbum = "";
			outer.trackInfoArtist = "";
			outer.trackInfoTitle = "";
		}

		outer.trackInfoShoutcast = "";
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}
}

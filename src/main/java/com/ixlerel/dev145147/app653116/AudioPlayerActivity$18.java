/*
 * Fallback for when no metadata is obtained. It takes the same steps as the null branch of
 * AudioPlayerActivity$17: dismiss dialog 3, clear the pending request, blank every metadata field,
 * keep the item's description and open dialog 2.
 */
package com.ixlerel.dev145147.app653116;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1585749137_c91f6ac39f audioplayer;

    AudioPlayerActivity$18(Audioplayer_1585749137_c91f6ac39f audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
	public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.trackInfoTask = null;
        audioplayer.gettingTrackInfoItem = null;
        audioplayer.trackInfoTitle     = "";
        audioplayer.trackInfoArtist    = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription   = audioItem.description;
        // As in AudioPlayerActivity$17, the flag is set only after every field is filled and
        // before dialog 2 opens.
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}

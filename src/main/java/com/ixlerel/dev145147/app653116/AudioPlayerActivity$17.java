/*
 * Finishes a track-info request once metadata arrives. It dismisses dialog 3 and clears the
 * player's pending-request fields. It then fills title, artist and album from the metadata, or
 * blanks them when it is null, takes the description from the audio item, and opens dialog 2.
 */
package com.ixlerel.dev145147.app653116;

final class AudioPlayerActivity$17 implements MetadataListener {
    final AudioItem audioItem;
    final Audioplayer_1585749137_c91f6ac39f audioplayer;

    AudioPlayerActivity$17(Audioplayer_1585749137_c91f6ac39f audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
	public final void metadataLoaded(StreamMetadata trackInfo) {
        this.audioplayer.removeDialog(3);
        // Clearing both fields leaves the player with no request in progress.
        audioplayer.trackInfoTask = null;
        audioplayer.gettingTrackInfoItem = null;
        // A null result blanks the three fields, so values from an earlier track never remain.
        if (trackInfo != null) {
        	audioplayer.trackInfoTitle     = trackInfo.getSongTitle();
        	audioplayer.trackInfoArtist    = trackInfo.artist;
        	audioplayer.trackInfoAlbum = trackInfo.album;
       }
        else {
        	audioplayer.trackInfoTitle     = "";
        	audioplayer.trackInfoArtist    = "";
        	audioplayer.trackInfoAlbum = "";
        }
        // The Shoutcast field is blanked in both cases, since this listener never fills it.
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription   = audioItem.description;
        // showingTrackInfo is set only after every field is filled.
        audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);

    }
}

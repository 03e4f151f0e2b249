package com.ixlerel.dev145147.app653116;

final class AudioPlayerActivity$17 implements MetadataListener {
    final AudioItem audioItem;
    final Audioplayer_1585749137_c91f6ac39f audioplayer;

    AudioPlayerActivity$17(Audioplayer_1585749137_c91f6ac39f paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.audioplayer = paramAudioPlayerActivity;
        this.audioItem = paramAudioItem;
    }

    @Override
	public final void metadataLoaded(StreamMetadata trackInfoParam) {
        final StreamMetadata trackInfo  = trackInfoParam;

        this.audioplayer.removeDialog(3);
        AudioPlayerActivity$17.this.audioplayer.trackInfoTask = null;
        AudioPlayerActivity$17.this.audioplayer.gettingTrackInfoItem = null;
        if (trackInfo != null) {
        	AudioPlayerActivity$17.this.audioplayer.trackInfoTitle     = trackInfo.getSongTitle();
        	AudioPlayerActivity$17.this.audioplayer.trackInfoArtist    = trackInfo.artist;
        	AudioPlayerActivity$17.this.audioplayer.trackInfoAlbum = trackInfo.album;
       }
        else {
        	AudioPlayerActivity$17.this.audioplayer.trackInfoTitle     = "";
        	AudioPlayerActivity$17.this.audioplayer.trackInfoArtist    = "";
        	AudioPlayerActivity$17.this.audioplayer.trackInfoAlbum = "";
        }
        AudioPlayerActivity$17.this.audioplayer.trackInfoShoutcast = "";
        AudioPlayerActivity$17.this.audioplayer.trackInfoDescription   = audioItem.description;
        // dialogActive is set only after every field is filled.
        AudioPlayerActivity$17.this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);

    }
}

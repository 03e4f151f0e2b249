package com.ixlerel.dev145147.app653116;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1585749137_c91f6ac39f audioplayer;

    AudioPlayerActivity$18(Audioplayer_1585749137_c91f6ac39f paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.audioplayer = paramAudioPlayerActivity;
        this.audioItem = paramAudioItem;
    }

    @Override
	public final void run() {
        AudioPlayerActivity$18.this.audioplayer.removeDialog(3);
        AudioPlayerActivity$18.this.audioplayer.trackInfoTask = null;
        AudioPlayerActivity$18.this.audioplayer.gettingTrackInfoItem = null;
        AudioPlayerActivity$18.this.audioplayer.trackInfoTitle     = "";
        AudioPlayerActivity$18.this.audioplayer.trackInfoArtist    = "";
        AudioPlayerActivity$18.this.audioplayer.trackInfoAlbum = "";
        AudioPlayerActivity$18.this.audioplayer.trackInfoShoutcast = "";
        AudioPlayerActivity$18.this.audioplayer.trackInfoDescription   = audioItem.description;
        AudioPlayerActivity$18.this.audioplayer.showingTrackInfo = true;
        AudioPlayerActivity$18.this.audioplayer.showDialog(2);
    }
}

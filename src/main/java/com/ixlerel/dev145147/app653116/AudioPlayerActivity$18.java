package com.ixlerel.dev145147.app653116;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioItem audioItem;
    final AudioPlayerActivity audioplayer;

    AudioPlayerActivity$18(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.audioplayer = paramAudioPlayerActivity;
        this.audioItem = paramAudioItem;
    }

    @Override
	public final void run() {
        AudioPlayerActivity$18.this.audioplayer.removeDialog(3);
        AudioPlayerActivity.access$5300(AudioPlayerActivity$18.this.audioplayer);
        AudioPlayerActivity.access$5500(AudioPlayerActivity$18.this.audioplayer);
        AudioPlayerActivity$18.this.audioplayer.dialogTrackId = audioItem.id;
        AudioPlayerActivity$18.this.audioplayer.dialogTitle     = "";
        AudioPlayerActivity$18.this.audioplayer.dialogArtist    = "";
        AudioPlayerActivity$18.this.audioplayer.dialogAlbum = "";
        AudioPlayerActivity$18.this.audioplayer.dialogComment = "";
        AudioPlayerActivity$18.this.audioplayer.dialogLocation   = audioItem.location;
        AudioPlayerActivity.access$5100(AudioPlayerActivity$18.this.audioplayer);
        AudioPlayerActivity$18.this.audioplayer.dialogActive = true;
        AudioPlayerActivity$18.this.audioplayer.showDialog(2);
    }
}

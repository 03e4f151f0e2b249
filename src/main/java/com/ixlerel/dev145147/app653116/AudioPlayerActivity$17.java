package com.ixlerel.dev145147.app653116;

final class AudioPlayerActivity$17 implements TrackInfoListener {
    final AudioItem audioItem;
    final AudioPlayerActivity audioplayer;

    AudioPlayerActivity$17(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.audioplayer = paramAudioPlayerActivity;
        this.audioItem = paramAudioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfoParam) {
        final TrackInfo trackInfo  = trackInfoParam;

        this.audioplayer.removeDialog(3);
        AudioPlayerActivity.access$5300(AudioPlayerActivity$17.this.audioplayer);
        AudioPlayerActivity$17.this.audioplayer.dialogTrackId = audioItem.id;
        if (trackInfo != null) {
        	AudioPlayerActivity$17.this.audioplayer.dialogTitle     = trackInfo.title;
        	AudioPlayerActivity$17.this.audioplayer.dialogArtist    = trackInfo.artist;
        	AudioPlayerActivity$17.this.audioplayer.dialogAlbum = trackInfo.album;
       }
        else {
        	AudioPlayerActivity$17.this.audioplayer.dialogTitle     = "";
        	AudioPlayerActivity$17.this.audioplayer.dialogArtist    = "";
        	AudioPlayerActivity$17.this.audioplayer.dialogAlbum = "";
        }
        AudioPlayerActivity$17.this.audioplayer.dialogComment = "";
        AudioPlayerActivity$17.this.audioplayer.dialogLocation   = audioItem.location;
        AudioPlayerActivity.access$5100(AudioPlayerActivity$17.this.audioplayer);
        // dialogActive is set only after every field is filled.
        AudioPlayerActivity$17.this.audioplayer.dialogActive = true;
        AudioPlayerActivity.access$5500(AudioPlayerActivity$17.this.audioplayer);
        this.audioplayer.showDialog(2);

    }
}

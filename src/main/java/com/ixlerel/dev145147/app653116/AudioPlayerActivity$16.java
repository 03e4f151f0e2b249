package com.ixlerel.dev145147.app653116;

/**
 * Load listener bound to one player and one audio item, which are passed along with each result.
 */
final class AudioPlayerActivity$16 implements StreamMetadataLoader.LoadListener {

    final AudioItem audioItem;
    final AudioPlayerActivity audioplayer;

    AudioPlayerActivity$16(AudioPlayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.audioplayer = paramAudioPlayerActivity;
        this.audioItem = paramAudioItem;
    }

    @Override
	public final void onDownloadResult(StreamMetadata paramStreamMetadata) {
        AudioPlayerActivity.access$3300(
                AudioPlayerActivity$16.this.audioplayer,
                AudioPlayerActivity$16.this.audioItem,
                paramStreamMetadata);
    }

    @Override
	public final void onFocusChange(String filePath, int focusChange) {
        // Only codes -3 and -1 store the path as the player's focusLostPath. Every other code
        // leaves it unchanged.
        switch (focusChange) {
            case -3:
            case -1:
                audioplayer.focusLostPath = filePath;
                break;
        }
    }
}

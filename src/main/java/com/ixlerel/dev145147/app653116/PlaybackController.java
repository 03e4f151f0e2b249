package com.ixlerel.dev145147.app653116;

import android.media.MediaPlayer;

/**
 * Drives the MediaPlayer of the track being played, and says which commands that track takes:
 * a live stream cannot seek.
 */
class PlaybackController {

    enum MediaCommand { PLAY, PAUSE, SEEK_TO }

    final MediaPlayer player;
    private final boolean seekable;
    boolean prepared;

    /** The listener hears of the player's preparation once the controller takes commands. */
    PlaybackController(MediaPlayer player, boolean seekable, final MediaPlayer.OnPreparedListener listener) {
        this.player = player;
        this.seekable = seekable;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                listener.onPrepared(mp);
            }
        });
    }

    boolean supports(MediaCommand command) {
        return prepared && (command != MediaCommand.SEEK_TO || seekable);
    }

    void start() {
        if (supports(MediaCommand.PLAY) && !player.isPlaying()) {
            player.start();
        }
    }

    void pause() {
        if (supports(MediaCommand.PAUSE) && player.isPlaying()) {
            player.pause();
        }
    }

    void seek(int position) {
        if (supports(MediaCommand.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return prepared && seekable ? player.getDuration() : 0;
    }

    void release() {
        prepared = false;
        player.release();
    }
}

/*
 * Failure path of a track-info lookup: it dismisses dialog 3 and shows a long toast saying track
 * info could not be obtained, leaving the player's track-info fields unchanged.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {

    final Audioplayer_1585749137_c91f6ac39f audioplayer;

    AudioPlayerActivity$19(Audioplayer_1585749137_c91f6ac39f audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
	public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 and shows a long toast saying track info couldn't be retrieved.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audioplayer_1585749137_c91f6ac39f player;

    TrackInfoErrorTask(Audioplayer_1585749137_c91f6ac39f player) {
        super();
        this.player = player;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

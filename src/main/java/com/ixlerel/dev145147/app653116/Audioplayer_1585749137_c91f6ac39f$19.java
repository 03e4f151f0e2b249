/*
 * Runnable that removes the player's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class Audioplayer_1585749137_c91f6ac39f$19 implements Runnable {
    
    final Audioplayer_1585749137_c91f6ac39f player;

    Audioplayer_1585749137_c91f6ac39f$19(Audioplayer_1585749137_c91f6ac39f player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Dialog 3 is removed before the toast is shown.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that removes the player's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast, leaving pendingTask and pendingTrack as they are.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class Audioplayer_1585752584_5d26da0ec3$19
        implements Runnable
{
    final Audioplayer_1585752584_5d26da0ec3 player;

    Audioplayer_1585752584_5d26da0ec3$19(Audioplayer_1585752584_5d26da0ec3 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

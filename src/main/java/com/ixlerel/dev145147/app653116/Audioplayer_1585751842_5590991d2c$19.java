/*
 * On the outer player, closes dialog 3 and shows a long toast with the unable-to-get-track-info
 * string.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class Audioplayer_1585751842_5590991d2c$19 implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1585749137_c91f6ac39f outer;

    Audioplayer_1585751842_5590991d2c$19(Audioplayer_1585749137_c91f6ac39f player)
    {
        outer = player;
    }
}

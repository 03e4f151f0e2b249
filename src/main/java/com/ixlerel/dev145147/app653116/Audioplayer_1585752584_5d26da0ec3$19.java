package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class Audioplayer_1585752584_5d26da0ec3$19
        implements Runnable
{
    final Audioplayer_1585752584_5d26da0ec3 this$0;

    Audioplayer_1585752584_5d26da0ec3$19(Audioplayer_1585752584_5d26da0ec3 audioplayer_1585752584_5d26da0ec3)
    {
        this.this$0 = audioplayer_1585752584_5d26da0ec3;
    }

    @Override
    public final void run()
    {
        // Only removes dialog 3 and shows a message. The track-info fields and showingTrackInfo
        // are left unchanged.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

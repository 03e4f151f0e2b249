package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class Audioplayer_1585749137_c91f6ac39f$19 implements Runnable {
    
    final Audioplayer_1585749137_c91f6ac39f this$0;

    Audioplayer_1585749137_c91f6ac39f$19(Audioplayer_1585749137_c91f6ac39f audioplayer_1585749137_c91f6ac39f) {
        this.this$0 = audioplayer_1585749137_c91f6ac39f;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

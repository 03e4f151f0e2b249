/*
 * Closes dialog 3 on the owning player and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1585752153_6814a73e16 owner;

    TrackInfoErrorRunnable(Audioplayer_1585752153_6814a73e16 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

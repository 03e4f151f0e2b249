/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audioplayer_1585749137_c91f6ac39f activity;

    /**
     * The activity is also the Context passed to the toast.
     */
    UnableToGetTrackInfoRunnable(Audioplayer_1585749137_c91f6ac39f theActivity) {
        activity = theActivity;
    }

    @Override
    public final void run() {
        // Reports that the track info could not be obtained
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

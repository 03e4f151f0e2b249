/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1585756627_56399364e2 outer;

	TrackInfoFailedRunnable(Audioplayer_1585756627_56399364e2 activity) {
		super();
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

/*
 * Runnable that closes dialog 3 on Audioplayer_1585749137_c91f6ac39f, which also serves as the
 * Context for a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev145147.app653116;

import android.widget.Toast;

final class Audioplayer_1585756223_5d06a350af$19 implements Runnable {
	final Audioplayer_1585749137_c91f6ac39f outer;

	Audioplayer_1585756223_5d06a350af$19(Audioplayer_1585749137_c91f6ac39f audioPlayer) {
		this.outer = audioPlayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

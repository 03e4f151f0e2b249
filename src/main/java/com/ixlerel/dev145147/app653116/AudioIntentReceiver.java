/*
 * A broadcast receiver whose onReceive is empty, so every intent delivered to it is ignored.
 */
package com.ixlerel.dev145147.app653116;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}

package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service.
 */
public class Radio44617$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Never read. Cache broadcasts are ignored.
     */
    Radio44617 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}

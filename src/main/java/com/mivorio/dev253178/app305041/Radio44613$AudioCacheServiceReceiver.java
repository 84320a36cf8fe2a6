/*
 * Receives broadcasts and takes no action on them, since its onReceive body is empty.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service.
 */
public class Radio44613$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio44613 radio;

    @Override
    public void onReceive( Context context, Intent intent )
    {
    }
}

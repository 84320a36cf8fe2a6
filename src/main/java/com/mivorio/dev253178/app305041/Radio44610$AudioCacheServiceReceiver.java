/*
 * Receives audio cache broadcasts for the radio list screen and takes no action on any of them.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44610$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio44610 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Cache events need no handling here
    }
}

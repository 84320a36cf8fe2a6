package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the activity reference; onReceive leaves every cache broadcast unhandled.
 */
public class Radio44628$AudioCacheServiceReceiver extends BroadcastReceiver {
 	Radio44628 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling on this screen.
	}
}

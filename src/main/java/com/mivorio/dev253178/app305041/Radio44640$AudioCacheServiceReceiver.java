/*
 * Broadcast receiver for cache-service events that holds a reference to the player activity and
 * reads its static cache-enabled flag on each broadcast.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44640$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio44640 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio44640 targetActivity = activity;
		Radio44640.isCacheEnabled();
	}
}

/*
 * Broadcast receiver whose activity field starts null; onReceive ignores every intent, so
 * receiving one changes nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44619$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio44619 activity = null;

	@Override
		public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
}

/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast it is registered for is
 * ignored; it only declares an activity field.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44621$AudioCacheServiceReceiver extends BroadcastReceiver {
	 
     Radio44621 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
}

package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps a screen reference but takes no action on any broadcast.
 */
public class Radio44625$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio44625 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling on this screen.
	}
}

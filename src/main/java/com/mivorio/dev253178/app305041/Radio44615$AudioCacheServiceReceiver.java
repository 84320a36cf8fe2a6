package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes no action on any cache broadcast it receives.
 */
public class Radio44615$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio44615 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts are not handled by this list.
	}

}

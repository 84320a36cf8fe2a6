/*
 * Broadcast receiver that keeps a Radio44608 reference and returns from onReceive without acting
 * on any intent.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44608$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio44608 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}

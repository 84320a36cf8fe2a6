/*
 * Broadcast receiver that keeps a reference to the player activity and ignores every intent it
 * receives.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44634$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Radio44634 activity;
	

	@Override
	public void onReceive(Context arg0, Intent intent) {
	}

}

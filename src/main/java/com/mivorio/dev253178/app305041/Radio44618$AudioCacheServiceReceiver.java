/*
 * Broadcast receiver that holds a field for the Radio44618 activity and takes no action in
 * onReceive.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44618$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio44618 activity;

	@Override
	public void onReceive(Context arg0, Intent arg1) {
	}
}

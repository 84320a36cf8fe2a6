/*
 * Broadcast receiver that holds a reference to the Radio44633 activity; onReceive copies that
 * reference into a local and changes nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44633$AudioCacheServiceReceiver extends BroadcastReceiver {

	/** The activity to notify */
	Radio44633 activity;
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Radio44633 act = activity;
	}
}

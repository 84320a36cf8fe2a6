/*
 * Broadcast receiver for the audio cache service that keeps a package-visible Radio44644 field and
 * acts on nothing it receives.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44644$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio44644 radio;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Cache broadcasts currently need no handling
	}
}

/*
 * Broadcast receiver that Radio44621 registers for ringtone-service results; it keeps the activity
 * it was built with, but its onReceive ignores every broadcast.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44621$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio44621 activity;				
					
	public Radio44621$SetRingtoneReceiver(Radio44621 activity) {
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		// Ringtone results need no handling here.
	}
}

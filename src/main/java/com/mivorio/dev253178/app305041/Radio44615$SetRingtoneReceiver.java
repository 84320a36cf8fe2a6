package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and unregistered in onStop for SetRingtoneService results. It takes no
 * action on either outcome.
 */
public class Radio44615$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio44615 activity;
	
	public Radio44615$SetRingtoneReceiver(Radio44615 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// The result of setting a ringtone is not shown.
		} else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
			// Errors from setting a ringtone are not shown.
		}
	}

}

/*
 * Listens for the ringtone service's set and error broadcasts; the activity registers it in
 * onStart and removes it in onStop, and both branches are empty, so neither result changes
 * anything.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44619$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio44619 activity;

	public Radio44619$SetRingtoneReceiver(Radio44619 activity) {
		this.activity = activity;
	}

	@Override
		public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Ringtone results are not shown to the user.
		if ("com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}

/*
 * Receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive reads the
 * action and compares it with both names but changes no state.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44608$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio44608 activity;

	public Radio44608$SetRingtoneReceiver(Radio44608 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
			"com.mivorio.dev253178.app305041.SetRingtoneService.ERROR"
					.equals(action);
		}
	}
}

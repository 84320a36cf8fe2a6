/*
 * Receiver that the activity registers for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
 * onReceive only compares the action against those two names and changes no activity state.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44633$SetRingtoneReceiver extends BroadcastReceiver {

	/** The activity to notify */
	final Radio44633 activity;

	public Radio44633$SetRingtoneReceiver(final Radio44633 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if (!"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action);
		}
	}
}

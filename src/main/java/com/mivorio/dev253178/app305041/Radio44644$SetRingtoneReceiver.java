/*
 * Receives broadcasts from the ringtone-setting service; onReceive reads the action and compares
 * it with RINGTONE_SET and ERROR, without changing the activity.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44644$SetRingtoneReceiver extends BroadcastReceiver
{
	/**
	 * Activity this receiver was created for.
	 */
	final Radio44644 radio;
	
	public Radio44644$SetRingtoneReceiver(final Radio44644 ringtoneActivity)
	{
		radio = ringtoneActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if (!"com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals(action);
		}
	}
	
}

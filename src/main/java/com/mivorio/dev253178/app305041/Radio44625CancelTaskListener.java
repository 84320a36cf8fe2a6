/*
 * On dialog cancel, cancels any pending track-info task with interruption allowed, releases it via
 * unsetTrackInfoTask and removes dialog 3. With no task pending it does nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class Radio44625CancelTaskListener implements DialogInterface.OnCancelListener
{
	final Radio44625 radio;
	
	Radio44625CancelTaskListener(Radio44625 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (this.radio.trackInfoTask != null)
		{
			this.radio.trackInfoTask.cancel(true);
			this.radio.unsetTrackInfoTask();
			this.radio.removeDialog(3);
		}
	}
}

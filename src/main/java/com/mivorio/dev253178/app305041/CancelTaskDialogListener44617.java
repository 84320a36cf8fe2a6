/*
 * On dialog cancel, interrupts currentTask, resets track info and removes dialog 3; with no task
 * set, cancelling has no effect.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class CancelTaskDialogListener44617 implements DialogInterface.OnCancelListener
{
	CancelTaskDialogListener44617(Radio44617 radio)
	{
		this.radio = radio;
	}

	public final void onCancel(DialogInterface arg0)
	{
		if (radio.currentTask != null)
		{
			radio.currentTask.cancel(true);
			radio.resetTrackInfo();
			radio.removeDialog(3);
		}
	}

	private final Radio44617 radio;
}

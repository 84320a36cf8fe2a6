package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog also cancels a pending info lookup.
 */
final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	/** The radio we are part of */
	final Radio44456 radio;

	CancelTaskListener2(final Radio44456 owner) {
		radio = owner;
	}

	public final void onCancel(final DialogInterface dialog) {
		// If the task is active, let the user cancel it.
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.clearInfoTask();
			radio.removeDialog(RadioConstants.DialogId.PROGRESS_DIALOG);
		}
	}
}

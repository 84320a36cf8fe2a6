/*
 * Failure path for a track info request: it closes the progress dialog and shows a long toast,
 * with the radio as the toast's context.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class ToastOnFailureTask implements Runnable {
	/** The radio we are part of */
	final Radio44456 radio;

	ToastOnFailureTask(final Radio44456 owner) {
		radio = owner;
	}

	@Override
	public final void run() {
		radio.removeDialog(RadioConstants.DialogId.PROGRESS_DIALOG);
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG)
				.show();
	}
}

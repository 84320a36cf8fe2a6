package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Resets the shown flag when the track info dialog is cancelled.
 */
final class CancelDismissListener implements DialogInterface.OnCancelListener {
	/** The radio we are part of */
	final Radio44456 radio;

	CancelDismissListener(final Radio44456 owner) {
		radio = owner;
	}

	public final void onCancel(final DialogInterface dialog) {
		// The dialog was cancelled; mark the track info as no longer shown
		radio.showingTrackInfo = false;
	}
}

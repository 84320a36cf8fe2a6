package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/**
 * Resets the shown flag when any button of the track info dialog is pressed.
 */
final class ClickDismissListener implements DialogInterface.OnClickListener {
	/** The radio we are part of */
	final Radio44456 radio;

	ClickDismissListener(final Radio44456 owner) {
		radio = owner;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		// A dialog button was pressed; mark the track info as no longer shown
		radio.showingTrackInfo = false;
	}
}

/*
 * Cancelling the dialog clears showingTrackInfo, the same flag the click listener clears when a
 * dialog button is pressed.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class AltDialogCancelListener implements DialogInterface.OnCancelListener {
	final Radio44634 radio;

	AltDialogCancelListener(Radio44634 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;

	}

}

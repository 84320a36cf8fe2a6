/*
 * Any button press on the dialog, whatever its which value, clears showingTrackInfo, the flag set
 * before dialog 2 is shown.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class AltDialogClickListener implements DialogInterface.OnClickListener {
	final Radio44634 radio;

	AltDialogClickListener(Radio44634 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}

}

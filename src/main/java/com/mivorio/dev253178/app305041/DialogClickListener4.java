/*
 * Every button press on the dialog, whatever its which value, clears showingTrackInfo, set before
 * dialog 2 appears.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogClickListener4 implements DialogInterface.OnClickListener {
	final Radio44633 radio;

	DialogClickListener4(Radio44633 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}

}

/*
 * Any button click on the dialog resets showingTrackInfo to false; the button index is ignored.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

	final Radio44643 radio;

	DialogClickListener(Radio44643 radio1) {
		radio = radio1;
	}

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		radio.showingTrackInfo = false;
	}
}

/*
 * Cancelling the dialog, for example with the back key, resets showingTrackInfo to false on the
 * activity.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

	final Radio44643 radio;

	DialogCancelListener(Radio44643 radio1)
	{
		radio = radio1;
	}

	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
		radio.showingTrackInfo = false;
	}
}

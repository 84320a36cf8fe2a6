/*
 * Clears showingTrackInfo when the attached dialog is cancelled, undoing the flag set before
 * showDialog(2).
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogCancelListener44616 implements DialogInterface.OnCancelListener
{
	DialogCancelListener44616(Radio44616 radio)
	{
		this.radio = radio;
	}

	public final void onCancel (DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}

	private final Radio44616 radio;
}

/*
 * Clears showingTrackInfo on a click of any dialog button, whichever index arg1 holds.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DialogClickListener44617 implements DialogInterface.OnClickListener
{
	DialogClickListener44617(Radio44617 radio)
	{
		this.radio = radio;
	}

	public final void onClick(DialogInterface arg0, int arg1)
	{
		radio.showingTrackInfo = false;
	}

	private final Radio44617 radio;
}

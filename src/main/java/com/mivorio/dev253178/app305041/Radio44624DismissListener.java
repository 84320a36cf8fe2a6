/*
 * Clears showingTrackInfo on Radio44624 when any button of its dialog is pressed, whatever the
 * which value.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class Radio44624DismissListener implements DialogInterface.OnClickListener
{
	final Radio44624 radio;
	
	Radio44624DismissListener(Radio44624 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.radio.showingTrackInfo = false;
	}
}

/*
 * Clears showingTrackInfo on Radio44625 when any button of its dialog is pressed, ignoring which
 * one.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class Radio44625DismissListener implements DialogInterface.OnClickListener
{
	final Radio44625 radio;
	
	Radio44625DismissListener(Radio44625 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.radio.showingTrackInfo = false;
	}
}

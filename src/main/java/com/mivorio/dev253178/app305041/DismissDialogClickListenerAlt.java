/*
 * Any button click on the dialog it is attached to clears showingTrackInfo; the button index is
 * ignored.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DismissDialogClickListenerAlt
    implements DialogInterface.OnClickListener {

	DismissDialogClickListenerAlt(Radio44642 radio)
	{
		Radio = radio;
	}
	
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		Radio.showingTrackInfo = false;
	}

	final Radio44642 Radio;
}

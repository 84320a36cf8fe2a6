package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/** Updates showingTrackInfo field when dialog showing track info is closed by a button click */
final class RadioDialogClickListener44620 implements DialogInterface.OnClickListener
{

    /* Radio calling methods */
    Radio44620 radio;


    /** Creates new instance using specified Radio */
    RadioDialogClickListener44620(Radio44620 host)
    {
        radio = host;
    }


    // Updates showingTrackInfo field when dialog is closed
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Any button, whatever the value of which, clears the flag. Cancelling is handled by the
        // cancel listener instead.
        radio.showingTrackInfo = false;
    }
}

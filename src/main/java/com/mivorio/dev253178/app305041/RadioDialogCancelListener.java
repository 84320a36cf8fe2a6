package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

/** Updates showingTrackInfo field when dialog showing track info is closed by cancellation */
final class RadioDialogCancelListener implements DialogInterface.OnCancelListener
{

    /* Radio calling methods */
    Radio44619 radio;


    /** Creates new instance using specified Radio */
    RadioDialogCancelListener(Radio44619 host)
    {
        radio = host;
    }


    // Updates showingTrackInfo field when dialog is closed
    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Together with the click listener, this leaves showingTrackInfo false however the dialog
        // closes.
        radio.showingTrackInfo = false;
    }
}

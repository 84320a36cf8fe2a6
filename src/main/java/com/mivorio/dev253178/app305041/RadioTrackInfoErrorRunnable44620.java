package com.mivorio.dev253178.app305041;

import android.widget.Toast;

/** Shows error message if there was a problem retrieving track info */
final class RadioTrackInfoErrorRunnable44620 implements Runnable
{

    /* Radio calling methods */
    Radio44620 radio;


    /** Creates new instance using specified Radio */
    RadioTrackInfoErrorRunnable44620(Radio44620 host)
    {
        radio = host;
    }


    // Shows error message if there was a problem retrieving track info
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No dialog 2 is shown, and the trackInfo fields keep
        // their previous values.
        Toast.makeText(radio, "Unable to get track info for that item.", 1).show();
        return;
    }
}

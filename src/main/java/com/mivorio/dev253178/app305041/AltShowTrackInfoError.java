/*
 * Removes dialog 3, then shows a long toast saying track info could not be fetched; both calls
 * touch the UI, so this must run on the UI thread.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class AltShowTrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, "Unable to get track info for that item.", 1).show();
    }

    final Radio44622 radio;

    AltShowTrackInfoError(Radio44622 radio44622)
    {
        radio = radio44622;
    }
}

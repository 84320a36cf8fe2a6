/*
 * Clears showingTrackInfo when a dialog button is clicked; the button index is ignored, so the
 * button clicked makes no difference.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class AltResetLoadingOnClick
    implements android.content.DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }

    final Radio44622 radio;

    AltResetLoadingOnClick(Radio44622 radio44622)
    {
        radio = radio44622;
    }
}

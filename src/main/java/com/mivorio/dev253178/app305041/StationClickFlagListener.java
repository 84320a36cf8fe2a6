/*
 * Dialog click listener that clears Radio44628's showingTrackInfo flag for whichever button index
 * n was pressed.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class StationClickFlagListener implements DialogInterface.OnClickListener
{
    final Radio44628 radio;
    
    StationClickFlagListener(final Radio44628 radio44628) {
        this.radio = radio44628;
    }
    
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        this.radio.showingTrackInfo = false;
    }
}

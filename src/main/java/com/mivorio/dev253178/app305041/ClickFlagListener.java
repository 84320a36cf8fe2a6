/*
 * Dialog click listener that clears Radio44627's showingTrackInfo flag, whichever button index n
 * is pressed.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class ClickFlagListener implements DialogInterface.OnClickListener
{
    final Radio44627 radio;
    
    ClickFlagListener(final Radio44627 radio44627) {
        this.radio = radio44627;
    }
    
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        this.radio.showingTrackInfo = false;
    }
}

/*
 * Clears Radio44457's showingTrackInfo flag when any dialog button is clicked; the button index is
 * ignored, so every button has the same effect.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
    final Radio44457 radio;
    
    DismissOnClickListener(Radio44457 radio) {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        radio.showingTrackInfo = false;
    }        
}

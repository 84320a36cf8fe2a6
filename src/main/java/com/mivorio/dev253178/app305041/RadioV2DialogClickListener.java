/*
 * Click handler that resets showingTrackInfo whatever button was pressed, since which is ignored;
 * with the cancel listener, both ways of leaving the dialog clear the flag.
 */
package com.mivorio.dev253178.app305041;

import android.content.DialogInterface;

final class RadioV2DialogClickListener implements DialogInterface.OnClickListener {
    final Radio44629 radio;
    
    RadioV2DialogClickListener(Radio44629 r) {
        radio = r;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}

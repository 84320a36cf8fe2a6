/*
 * Closes dialog 3 on Radio44627 and shows a long toast, with duration 1 equal to
 * Toast.LENGTH_LONG, saying track info could not be obtained.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable
{
    final Radio44627 radio;
    
    TrackInfoErrorRunnable2(final Radio44627 radio44627) {
        this.radio = radio44627;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, "Unable to get track info for that item.", 1).show();
    }
}

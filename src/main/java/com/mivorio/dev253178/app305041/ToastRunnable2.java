/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying that track info
 * for the item could not be retrieved.
 */
package com.mivorio.dev253178.app305041;

import android.widget.Toast;

final class ToastRunnable2 implements Runnable {
    final Radio44457 radio;
    
    ToastRunnable2(Radio44457 radio) {
        this.radio = radio;
    }

    public final void run() {
    	radio.removeDialog(3);
        Toast.makeText(radio, "Unable to get track info for that item.", 1).show();
    }
}

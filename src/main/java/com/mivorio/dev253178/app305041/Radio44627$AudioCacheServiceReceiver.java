/*
 * Broadcast receiver holding a package-visible reference to the radio activity; it has no
 * constructor, so that field stays null until something assigns it.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44627$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio44627 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio44627 activity = this.activity;
    }
}

/*
 * Reacts to any broadcast by calling the static usesAudioCache switch and discarding its result,
 * so no activity state changes.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class Radio44620$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio44620 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio44620.usesAudioCache();
    }
}

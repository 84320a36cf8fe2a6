/*
 * Receives a broadcast and only queries the static audio-cache flag of Radio44624, changing no
 * state in response.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44624$AudioCacheServiceReceiver extends BroadcastReceiver {

    Radio44624 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio44624.isAudioCacheEnabled();
    }
}

package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44630$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio44630 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts are not acted upon by this activity.
    }
}

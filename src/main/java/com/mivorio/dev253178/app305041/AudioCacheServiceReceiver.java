/*
 * A broadcast receiver that keeps a reference to the radio activity; its onReceive only reads that
 * field.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio44457 radio;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Radio44457 radio = this.radio;
    }
}

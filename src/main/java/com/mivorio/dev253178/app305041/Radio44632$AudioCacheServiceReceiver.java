/*
 * Broadcast receiver whose onReceive only reads the Radio44632 reference held in its
 * package-visible activity field.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44632$AudioCacheServiceReceiver extends BroadcastReceiver {

   Radio44632 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
           Radio44632 activity = this.activity;
   }
}

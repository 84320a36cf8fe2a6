/*
 * Broadcast receiver tied to the radio activity through its activity field; onReceive reads that
 * field and changes nothing.
 */
package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio44645$AudioCacheServiceReceiver
extends BroadcastReceiver {
  Radio44645 activity;

  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    Radio44645 localRadio44645 = activity;
  }
}

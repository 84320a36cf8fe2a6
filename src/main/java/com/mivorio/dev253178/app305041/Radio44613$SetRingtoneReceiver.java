package com.mivorio.dev253178.app305041;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the ringtone service.
 */
public class Radio44613$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio44613 radio;

    public Radio44613$SetRingtoneReceiver( Radio44613 activity )
    {
        radio = activity;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        if ( "com.mivorio.dev253178.app305041.SetRingtoneService.RINGTONE_SET".equals( action ) )
        {
            // Nothing is shown once the ringtone is set
        }
        else if ( "com.mivorio.dev253178.app305041.SetRingtoneService.ERROR".equals( action ) )
        {
            // Errors are not shown here
        }
    }
}

/*
 * Keeps the Audio63156 passed to its constructor; Audio63156 registers it for ringtone-set and
 * error broadcasts, and onReceive leaves each one unhandled.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63156$SetRingtoneReceiver
    extends BroadcastReceiver
{
    final Audio63156 activity;

    public Audio63156$SetRingtoneReceiver(Audio63156 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}

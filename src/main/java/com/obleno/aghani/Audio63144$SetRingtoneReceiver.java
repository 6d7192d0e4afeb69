/*
 * Receives the ringtone service's broadcasts for Audio63144 and does nothing with them; it only
 * keeps the activity it was built for.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63144$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63144 activity;

    public Audio63144$SetRingtoneReceiver(Audio63144 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/*
 * Listens for the ringtone service's success and error broadcasts on behalf of the audio activity,
 * which registers it in onStart and unregisters it in onStop. Both actions are recognised, but
 * neither changes anything.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63148$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio63148 activity;

    public Audio63148$SetRingtoneReceiver(Audio63148 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.obleno.aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.obleno.aghani.SetRingtoneService.ERROR".equals(action)) {
        }
    }

}

package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63153$SetRingtoneReceiver
        extends BroadcastReceiver {

    final Audio63153 activity;

    public Audio63153$SetRingtoneReceiver(Audio63153 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Check whether the ringtone was set.
        String action = intent.getAction();
        // Both result actions are matched, but neither branch changes the activity or shows
        // anything to the user.
        if ("com.obleno.aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.obleno.aghani.SetRingtoneService.ERROR".equals(action)) {
            // Check whether there was an error in setting the ringtone.
        }
    }
}

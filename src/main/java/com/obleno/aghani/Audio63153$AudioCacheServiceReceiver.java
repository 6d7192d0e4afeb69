package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63153$AudioCacheServiceReceiver
        extends BroadcastReceiver {

    Audio63153 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast is ignored; the activity is not touched.
    }
}

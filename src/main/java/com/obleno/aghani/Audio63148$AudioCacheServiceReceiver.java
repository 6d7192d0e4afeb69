/*
 * A broadcast receiver holding a reference to the audio activity; its onReceive takes no action
 * for any intent.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63148$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63148 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}

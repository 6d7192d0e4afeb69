package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Not registered by Audio63144 in onStart, unlike the other three receivers.
 */
public class Audio63144$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio63144 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling in this screen.
	}
}

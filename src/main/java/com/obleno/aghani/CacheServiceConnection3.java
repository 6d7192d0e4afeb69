/*
 * Handles binding to the cache service. On connect, it stores the service on the activity, marks
 * it bound, asks it to load the named data file and then calls refreshCacheState. On disconnect,
 * it clears the bound flag and the activity's playlist-load task.
 */
package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio63153 activity;

    CacheServiceConnection3(Audio63153 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheServiceBound = true;
        this.activity.audioCacheService.requestLoad("Audio63153_cache.dat");
        this.activity.refreshCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.activity.cacheServiceBound = false;
        Audio63153.clearPlaylistLoadTask(this.activity);
    }
}

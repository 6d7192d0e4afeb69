package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service.
 */
final class SecondaryCacheServiceConnection
        implements ServiceConnection {

    SecondaryCacheServiceConnection(Audio63148 firstActivity) {
        audioActivity = firstActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
        audioActivity.audioCacheService = (AudioCacheService) ((ServiceBinder)
                paramIBinder).getService();
        audioActivity.cacheServiceBound = true;
        // Each activity loads its own cache file; the other activity uses Audio63144_cache.dat.
        audioActivity.audioCacheService.requestLoad("Audio63148_cache.dat");
        audioActivity.refreshCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
        audioActivity.cacheServiceBound = false;
        audioActivity.audioCacheService = null;
    }

    final Audio63148 audioActivity;
}

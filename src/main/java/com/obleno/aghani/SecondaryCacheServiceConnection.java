/*
 * Connects Audio63148 to the cache service. On connect it stores the service, sets
 * cacheServiceBound, asks the service to load a cache file kept apart from the one Audio63144
 * uses, and refreshes the cache state.
 */
package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service.
 */
final class SecondaryCacheServiceConnection
        implements ServiceConnection {

    SecondaryCacheServiceConnection(Audio63148 activity) {
        audioActivity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        audioActivity.audioCacheService = (AudioCacheService) ((ServiceBinder)
                service).getService();
        audioActivity.cacheServiceBound = true;
        audioActivity.audioCacheService.requestLoad("Audio63148_cache.dat");
        audioActivity.refreshCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audioActivity.cacheServiceBound = false;
        // The reference is nulled as well as the flag, so code that checks audioCacheService for
        // null sees the service as gone.
        audioActivity.audioCacheService = null;
    }

    final Audio63148 audioActivity;
}

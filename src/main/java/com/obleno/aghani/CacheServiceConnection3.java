package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the cache service binding and asks it to load its data file.
 */
final class CacheServiceConnection3 implements ServiceConnection {
    final AudioPlayerActivity activity;

    CacheServiceConnection3(AudioPlayerActivity audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheBound = true;
        // The load is requested right after the binding exists.
        this.activity.cacheService.requestLoad("Audio63201_cache.dat");
        AudioPlayerActivity.getPlaybackItem();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The service reference is kept; only the flag drops before the disconnect handling.
        this.activity.cacheBound = false;
        AudioPlayerActivity.onCacheDisconnected(this.activity);
        AudioPlayerActivity.getPlaybackItem();
    }
}

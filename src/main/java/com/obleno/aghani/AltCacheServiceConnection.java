/*
 * Receives the cache service binding for Audio63156. On connect it stores the service, marks it
 * bound, asks it to load the cache file and refreshes the screen's cache state. On disconnect it
 * clears the bound flag and the load task.
 */
package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
    AltCacheServiceConnection(Audio63156 parent) {
        _parent = parent;
    }

    @Override
	public void onServiceConnected(ComponentName name, IBinder service) {
    	// The binder must be a ServiceBinder, or this cast throws ClassCastException.
    	_parent.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        _parent.cacheServiceBound = true;
        _parent.cacheService.requestLoad("Audio63156_cache.dat");
        _parent.refreshCacheState();
    }
    
    @Override
	public void onServiceDisconnected(ComponentName name) {
        // cacheService keeps its old reference, so only the flag shows the binding is gone.
        _parent.cacheServiceBound = false;
        _parent.loadTask = null;
    }
	
    private final Audio63156 _parent;
}

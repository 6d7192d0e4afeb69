package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
    AltCacheServiceConnection(Audio63158 parent) {
        _parent = parent;
    }

    @Override
	public void onServiceConnected(ComponentName name, IBinder service) {
    	_parent.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        _parent.cacheServiceBound = true;
        // The cache file is named after this screen, so its record stays apart from other screens.
        _parent.audioCacheService.requestLoad("Audio63158_cache.dat");
        _parent.getSelectedPosition();
    }
    
    @Override
	public void onServiceDisconnected(ComponentName name) {
        _parent.cacheServiceBound = false;
        // The bound flag is cleared before onCacheServiceLost runs.
        _parent.onCacheServiceLost();
        _parent.getSelectedPosition();
    }
	
    private final Audio63158 _parent;
}

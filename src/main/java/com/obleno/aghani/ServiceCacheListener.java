/*
 * A CacheListener that forwards each key and its new CacheState to its AudioCacheService through
 * broadcastStatusChange.
 */
package com.obleno.aghani;

/**
 * Passes the cache map's state changes on as STATUS_CHANGE broadcasts of the service.
 */
final class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String key, CacheState state) {
        service.broadcastStatusChange(key, state);
    }
}

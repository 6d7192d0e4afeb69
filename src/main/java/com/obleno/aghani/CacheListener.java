/*
 * Callback from the cache map whenever an entry's state is set.
 */
package com.obleno.aghani;

/**
 * Told by the cache map when an entry's state is set.
 */
public interface CacheListener {

    void onStatusChanged(String key, CacheState state);
}

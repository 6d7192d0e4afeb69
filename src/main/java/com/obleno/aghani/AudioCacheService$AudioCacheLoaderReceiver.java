/*
 * Handles the outcome broadcasts of a cache load for the owning service and writes straight into
 * its package-private fields. A result counts only when its filename matches service.loadingFile,
 * so results for loads the service no longer tracks are dropped. On success the received map
 * becomes the service's cache and currentFile, and the event is rebroadcast. Cancel and error are
 * rebroadcast and then clear the loading state.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String filename;
        final String action = intent.getAction();
        if ("com.obleno.aghani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            filename = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
            // The null check guards the equals call. A name that differs from loadingFile leaves
            // every service field untouched.
            if (filename != null && filename.equals(service.loadingFile)) {
                service.currentFile = filename;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.obleno.aghani.extra.AUDIO_CACHE");
                // A load that satisfies the queued request clears it, so requestLoad will not
                // treat that file as still pending.
                if (filename.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                // The service's previous cache object has just been replaced, so the new map gets
                // its own ServiceCacheListener before anything is broadcast.
                service.cache.setListener(new ServiceCacheListener(service));
                service.broadcastLoaded(filename);
                // Loading state is cleared only after the broadcast, so startLoad's same-name
                // check keeps rejecting this file until here.
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.obleno.aghani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.obleno.aghani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}

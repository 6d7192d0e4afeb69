/*
 * Mirrors FileDownloader progress broadcasts into the service's cache map and forwards most of
 * them as AudioCache broadcasts. Every branch ignores a URI that is missing, empty, or not already
 * present in service.cache, so only entries the service registered can change state. DOWNLOADING
 * and DOWNLOADED are rebroadcast with their target path. CANCELLED only updates the status. ERROR
 * sets the status and reports either the supplied message or a plain error.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
	public void onReceive(final Context context, final Intent intent) {
        String from;
        final String action = intent.getAction();
        if ("com.obleno.aghani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            from = intent.getStringExtra("com.obleno.aghani.extra.FROM_URI");
            // contains is checked before any write, so a download this cache never queued cannot
            // add or change an entry.
            if (from != null && from.length() > 0 && service.cache.contains(from)) {
                final String downloadingTo = intent.getStringExtra("com.obleno.aghani.extra.TO_PATH");
                service.cache.setStatus(from, CacheState.DOWNLOADING);
                service.broadcastDownloading(from, downloadingTo);
            }
        }
        if ("com.obleno.aghani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            from = intent.getStringExtra("com.obleno.aghani.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.contains(from)) {
                final String downloadedTo = intent.getStringExtra("com.obleno.aghani.extra.TO_PATH");
                // The completed flag is set before the status moves to DOWNLOADED, so anything
                // reacting to the status change finds the entry already marked complete.
                service.cache.setCompleted(from, true);
                service.cache.setStatus(from, CacheState.DOWNLOADED);
                // The autoplay flag travels with the download from the request through
                // FileDownloader and defaults to false when absent.
                final boolean autoPlay = intent.getBooleanExtra("com.obleno.aghani.extra.AUTOPLAY", false);
                service.broadcastDownloaded(from, downloadedTo, autoPlay);
            }
        }
        else if ("com.obleno.aghani.FileDownloader.broadcast.CANCELLED".equals(action)) {
            from = intent.getStringExtra("com.obleno.aghani.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.contains(from)) {
                // A cancel is recorded only in the entry's status; no AudioCache broadcast is sent
                // for it.
                service.cache.setStatus(from, CacheState.CANCELLED);
            }
        }
        else if ("com.obleno.aghani.FileDownloader.broadcast.ERROR".equals(action)) {
            from = intent.getStringExtra("com.obleno.aghani.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.contains(from)) {
                service.cache.setStatus(from, CacheState.ERROR);
                final String errorMessage = intent.getStringExtra("com.obleno.aghani.extra.ERROR_MESSAGE");
                // An empty message counts as missing. The fallback broadcastError sends an empty
                // FILE extra instead of the URI, so listeners cannot tell which download failed.
                if (errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastErrorMessage(from, errorMessage);
                }
                else {
                    service.broadcastError();
                }
            }
        }
    }
}

/*
 * Reacts to the save-finished, save-cancelled and save-error broadcasts for the service that
 * created it. Only a result naming the file in service.savingFile is processed. It rebroadcasts
 * the outcome, clears the saving state, then starts any load queued in pendingFile. This completes
 * requestLoad's file switch: the current cache is saved first, and the requested load begins here
 * whatever the save's outcome.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.obleno.aghani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String savedFile = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
            // A mismatch, such as a result from a save that a newer startSave call superseded, is
            // ignored.
            if (savedFile != null && savedFile.equals(service.savingFile)) {
                service.broadcastSaved(savedFile);
                service.saving = false;
                // savingFile is emptied before the next step so that a later startSave for the
                // same name is not skipped as already running.
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    // startLoad empties pendingFile itself when it starts. It returns early,
                    // leaving pendingFile set, when the same file is already loading, so the
                    // assignment below resets it in every case.
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.obleno.aghani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String cancelledFile = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
            if (cancelledFile != null && cancelledFile.equals(service.savingFile)) {
                service.broadcastCancelled(cancelledFile);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    // A cancelled save still releases the queued load.
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.obleno.aghani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String failedFile = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
            if (failedFile != null && failedFile.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    // Even a failed save lets the switch go ahead, so the previous file may not
                    // hold the latest cache state.
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}

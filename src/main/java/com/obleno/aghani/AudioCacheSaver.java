/*
 * Runs on the IntentService worker thread: it serializes the items of the AUDIO_CACHE map from the
 * intent into the private app file named by FILENAME. It then always sends exactly one broadcast,
 * ending in SAVED or ERROR, and that broadcast carries the filename so a receiver can tell which
 * save finished.
 */
package com.obleno.aghani;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.obleno.aghani.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            final ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
            try {
                // The lock on the map keeps other code that synchronizes on it from changing items
                // while they are written.
                synchronized (map) {
                    out.writeObject(map.items);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any failure to open, write or close the file ends as ERROR, and no exception leaves
            // the service.
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.obleno.aghani.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obleno.aghani.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}

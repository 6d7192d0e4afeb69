/*
 * Runs on the IntentService worker thread, deserializing a HashMap of CacheItem entries from the
 * app's private files and wrapping it in an AudioCacheMap. A handled request ends in one broadcast
 * that echoes the FILENAME extra, so receivers can match replies to requests.
 */
package com.obleno.aghani;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the app file FILENAME and broadcasts LOADED with it in AUDIO_CACHE, or
 * ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
        final Intent broadcast = new Intent("com.obleno.aghani.AudioCacheLoader.broadcast.LOADED");
        try {
            // openFileInput opens a file in the app's private files directory and rejects names
            // that contain a path separator, so FILENAME must be a bare name.
            final ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
            try {
                broadcast.putExtra("com.obleno.aghani.extra.AUDIO_CACHE",
                        new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
            } finally {
                // The stream is closed in finally, so it is released even when readObject or the
                // cast throws.
                in.close();
            }
        } catch (FileNotFoundException e) {
            broadcast.putExtra("com.obleno.aghani.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            broadcast.setAction("com.obleno.aghani.AudioCacheLoader.broadcast.ERROR");
        }
        // The category and the FILENAME extra are added on both the LOADED and the ERROR path.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obleno.aghani.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}

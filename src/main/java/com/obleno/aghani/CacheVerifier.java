/*
 * Removes a cached file in the background through BackgroundTask, then updates the cache service
 * on the UI thread. It drops the key and broadcasts the deletion, or broadcasts a file error while
 * the file remains.
 */
package com.obleno.aghani;

import java.io.File;

/**
 * Deletes a cached file off the UI thread (through BackgroundTask), then drops its entry and
 * broadcasts DELETED, or ERROR when the file is still there.
 */
final class CacheVerifier {

    private final AudioCacheService service;
    private final String key;
    private final String path;

    CacheVerifier(AudioCacheService service, String key, String path) {
        this.service = service;
        this.key = key;
        this.path = path;
    }

    /** Runs in the background; true when the file is gone. */
    boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // delete returns false for a file that never existed, and the exists check counts that as
        // gone, so the entry is still removed.
        return file.delete() || !file.exists();
    }

    /** Runs on the UI thread with deleteFile's result. */
    void onDeleted(boolean deleted) {
        if (deleted) {
            service.remove(key);
            service.broadcastDeleted(key, path);
        } else {
            service.broadcastFileError(key);
        }
    }
}

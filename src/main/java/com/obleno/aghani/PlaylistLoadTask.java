/*
 * Declares a cache keyed by strings. Each key has progress, a CacheState, a file path and a
 * completion flag. The cache also has one listener for changes, a cache directory and temp paths
 * made from resource URIs.
 */
package com.obleno.aghani;

/**
 * The audio cache: one entry per track URI with its state, file and saved position.
 * AudioCacheMap holds the entries; AudioCacheService passes the calls on to its map.
 */
public interface PlaylistLoadTask {

    CacheItem getItem(String key);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String key, int progress);

    /**
     * Sets progress and state in one call rather than two.
     */
    void setProgressState(String key, int progress, CacheState state);

    void setStatus(String key, CacheState state);

    void setFilePath(String key, String filePath);

    void setCompleted(String key, boolean completed);

    boolean contains(String key);

    boolean isCached(String key);

    CacheState getStatus(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String createTempPath(String resourceUri);

    void remove(String key);
}

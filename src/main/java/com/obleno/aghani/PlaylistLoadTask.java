package com.obleno.aghani;

/**
 * The audio cache: one entry per track URI with its state, file and saved position.
 * AudioCacheMap holds the entries; AudioCacheService passes the calls on to its map.
 */
public interface PlaylistLoadTask {

    CacheItem getItem(String key);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String file, int progress);

    void setProgressState(String file, int progress, CacheState state);

    void setStatus(String file, CacheState state);

    void setFilePath(String file, String filePath);

    void setCompleted(String name, boolean completed);

    boolean contains(String key);

    boolean isCached(String key);

    CacheState getStatus(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String createTempPath(String resourceUri);

    void remove(String key);
}

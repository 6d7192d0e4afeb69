/*
 * Keeps one record per key for track caching (progress, state, file path and completion) in a
 * HashMap. A write to a missing key creates the record, while reads of a missing key return
 * CacheItem.empty() and add nothing. Every map access runs under the instance lock, but setStatus
 * calls its listener only after releasing it. Parceling writes the whole map as one Serializable,
 * which CREATOR reads back.
 */
package com.obleno.aghani;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache entries by track URI. It goes to AudioCacheSaver and comes back from AudioCacheLoader
 * in the AUDIO_CACHE extra; the listener is not carried.
 */
public final class AudioCacheMap implements PlaylistLoadTask, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @SuppressWarnings("unchecked")
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // The unchecked cast expects the HashMap that writeToParcel wrote, and any other type
            // fails here with ClassCastException.
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    final HashMap<String, CacheItem> items;
    /**
     * The listener is not written to the parcel, so a map rebuilt by CREATOR or AudioCacheLoader
     * has none until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /** The entry under key, created when missing. */
    private CacheItem item(String key) {
        // This is the write path: setProgress("u", 40) on a new key stores a new CacheItem with
        // progress 40 and its other fields left at their initial values.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key is not inserted, so contains stays false after any number of reads.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // The path sits under the external storage root and is only built here, not created on
        // disk.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obleno.aghani/cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setProgressState(String key, int progress, CacheState state) {
        // The two calls take the lock separately, so another thread can see the new progress
        // before the new state. The listener fires only after both are stored.
        setProgress(key, progress);
        setStatus(key, state);
    }

    @Override
    public void setStatus(String key, CacheState state) {
        CacheListener listener;
        // Only the update and the copy of the listener happen under the lock, so a listener that
        // calls back into this map does not run while holding it.
        synchronized (this) {
            item(key).state = state;
            listener = this.listener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    @Override
    public synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    @Override
    public synchronized void setCompleted(String key, boolean completed) {
        item(key).completed = completed;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        // A missing key reads the completed flag of the empty item, with no entry added.
        return getItem(key).completed;
    }

    @Override
    public synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getFileName(String key) {
        // Only the last path segment is kept, so "/x/cache/ab12.tmp" gives "ab12.tmp".
        return new File(getFilePath(key)).getName();
    }

    /** The same path for the same URI, in the cache directory. */
    @Override
    public String createTempPath(String resourceUri) {
        // The name is the hex of String.hashCode, which is fixed for a given string, so the same
        // URI maps to the same file across runs. A hash of -1 gives "ffffffff.tmp".
        return new File(getCacheDirectory(), Integer.toHexString(resourceUri.hashCode()) + ".tmp")
                .getPath();
    }

    @Override
    public synchronized void remove(String key) {
        items.remove(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The lock keeps writes to the map from interleaving with serialization, and only the
        // items are written.
        dest.writeSerializable(items);
    }
}

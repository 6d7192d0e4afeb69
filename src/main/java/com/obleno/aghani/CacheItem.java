/*
 * A Serializable record of one cache entry: its state, whether the download finished, where its
 * file is, and a saved position.
 */
package com.obleno.aghani;

import java.io.Serializable;

/**
 * One entry of the audio cache map, keyed by the track's URI.
 */
public final class CacheItem implements Serializable {

    /**
     * Starts as NONE, so a fresh entry has no download and no playback.
     */
    CacheState state = CacheState.NONE;
    /** Set once the file at filePath holds the whole download. */
    boolean completed;
    /** The saved playback position. */
    int progress;
    /**
     * Empty until a path is assigned, so it is never null by default.
     */
    String filePath = "";

    /** A new entry that nothing is stored under. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getState() {
        return state;
    }

    public boolean isCompleted() {
        return completed;
    }
}

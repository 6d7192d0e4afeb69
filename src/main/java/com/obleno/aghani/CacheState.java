/*
 * States of a cache entry, covering both download progress and playback of its track.
 */
package com.obleno.aghani;

/**
 * The state of one cache entry: its download, or the playback of its track.
 */
public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, PLAYING, STREAMING, PAUSED
}

/*
 * PodcastPreferences falls back to STREAM, the only value, for an unset or unknown name.
 */
package com.obleno.aghani;

/**
 * Where the screens take their audio from.
 */
public enum PlaybackSource {
    STREAM
}

/*
 * A static holder that cannot be instantiated. It reads the default shared preferences on every
 * call, so a changed value applies from the next call.
 */
package com.obleno.aghani;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app-wide playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The stored "playbackSource" preference, STREAM when unset or unknown. */
    public static PlaybackSource getPlaybackSource(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "playbackSource", PlaybackSource.STREAM.name());
        try {
            // valueOf throws for a stored name that is not a constant, and that case falls back to
            // STREAM.
            return PlaybackSource.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlaybackSource.STREAM;
        }
    }
}

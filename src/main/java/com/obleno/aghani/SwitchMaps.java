/*
 * Holds four lookup tables that turn an enum constant's ordinal into a small fixed number: play
 * order, playlist errors, playback state and repeat mode. Each array is sized to its enum's
 * constant count. The listed constants get 1 to 4 in the order shown, and any unlisted constant
 * keeps 0. Example: playbackState[PlaybackState.Paused.ordinal()] is 4.
 */
package com.obleno.aghani;

final class SwitchMaps {
    static final int[] playOrder = new int[PlayOrder.values().length];
    static final int[] playlistError;
    static final int[] playbackState;
    static final int[] repeatMode;

    static {
        // Each assignment is wrapped so that a constant missing from its enum at run time raises
        // NoSuchFieldError. The error is swallowed, leaving that entry 0 instead of failing class
        // initialization.
        try {
            playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        playlistError = new int[PlaylistStatus.values().length];
        try {
            playlistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        playbackState = new int[PlaybackState.values().length];
        try {
            playbackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playbackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playbackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            playbackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}

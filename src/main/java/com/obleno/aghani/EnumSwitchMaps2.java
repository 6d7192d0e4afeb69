/*
 * Builds one lookup table per enum, once at class load, so a switch can turn a constant's ordinal
 * into a fixed case number counting from 1. Each table is sized by its enum's values().length, so
 * every ordinal indexes in range, and any ordinal not assigned keeps 0.
 */
package com.obleno.aghani;

/**
 * Tables from enum ordinal to case number for switches on PlayOrder, PlaylistStatus,
 * PlaybackState and RepeatMode.
 */
final class EnumSwitchMaps2 {
	/**
	 * Allocated at declaration, so it already exists when the static block fills it: SEQUENTIAL
	 * maps to 1 and SHUFFLE to 2.
	 */
	static final int[] playOrder = new int[PlayOrder.values().length];
	static final int[] playlistStatus;
	static final int[] playbackState;
	static final int[] repeatMode;

    static {
        // Each assignment has its own try, so a constant missing at run time throws
        // NoSuchFieldError only for its own slot. That slot stays 0 and class initialization still
        // completes.
        try {
            playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            playOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        playlistStatus = new int[PlaylistStatus.values().length];
        try {
            playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        playbackState = new int[PlaybackState.values().length];
        try {
            playbackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            playbackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            playbackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            playbackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        // Example: repeatMode[RepeatMode.ALL_TRACKS.ordinal()] becomes 3, so a switch on
        // ALL_TRACKS lands on case 3.
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
    }
}

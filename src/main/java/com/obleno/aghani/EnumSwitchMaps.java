/*
 * Lookup tables that turn an enum constant's ordinal into a fixed case number, so switch
 * statements over PlayOrder, PlaylistStatus, PlaybackState and RepeatMode don't depend on the
 * order of the constants. Each array is sized by values().length and filled once in the static
 * initializer. A constant not assigned here keeps the default 0. Callers index a table with
 * ordinal() and switch on the number it holds.
 */
package com.obleno.aghani;

final class EnumSwitchMaps {

    static final int[] playbackOrderMap = new int[PlayOrder.values().length];
    static final int[] errorTypeMap;
    static final int[] playerStateMap;
    static final int[] repeatModeMap;

    static {
        // Each assignment has its own NoSuchFieldError guard. If one constant is absent at run
        // time, the rest are still filled and class initialization doesn't fail.
        try {
            playbackOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playbackOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        errorTypeMap = new int[PlaylistStatus.values().length];
        try {
            errorTypeMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorTypeMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorTypeMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        playerStateMap = new int[PlaybackState.values().length];
        try {
            playerStateMap[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerStateMap[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            // For example, playerStateMap[PlaybackState.Playing.ordinal()] is 3 wherever Playing
            // sits in the enum.
            playerStateMap[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            playerStateMap[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}

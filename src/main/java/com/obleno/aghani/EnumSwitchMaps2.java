package com.obleno.aghani;

/**
 * Tables from enum ordinal to case number for switches on PlayOrder, PlaylistStatus,
 * PlaybackState and RepeatMode.
 */
final class EnumSwitchMaps2 {
	/**
	 * Sized by values() so every ordinal has a slot. Unlisted ordinals stay 0, which selects the
	 * default case.
	 */
	static final int[] $SwitchMap$com$obleno$aghani$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$obleno$aghani$PlaylistStatus;
	static final int[] $SwitchMap$com$obleno$aghani$PlaybackState;
	static final int[] $SwitchMap$com$obleno$aghani$RepeatMode;

    static {
        // NoSuchFieldError is swallowed so the table still loads when a constant is absent at
        // runtime. That constant keeps 0.
        try {
            $SwitchMap$com$obleno$aghani$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (java.lang.NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$obleno$aghani$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (java.lang.NoSuchFieldError ex) {}
        // Case numbers follow listing order from 1. Reordering enum constants changes ordinals but
        // not the case numbers.
        $SwitchMap$com$obleno$aghani$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$obleno$aghani$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (java.lang.NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$obleno$aghani$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (java.lang.NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$obleno$aghani$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (java.lang.NoSuchFieldError ex) {}
        $SwitchMap$com$obleno$aghani$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$obleno$aghani$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (java.lang.NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$obleno$aghani$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (java.lang.NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$obleno$aghani$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (java.lang.NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$obleno$aghani$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (java.lang.NoSuchFieldError ex) {}
        $SwitchMap$com$obleno$aghani$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$obleno$aghani$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (java.lang.NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$obleno$aghani$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (java.lang.NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$obleno$aghani$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (java.lang.NoSuchFieldError ex) {}
    }
}

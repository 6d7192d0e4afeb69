/*
 * Playlist starts at Stopped and stores the value it is given through setPlayerState.
 */
package com.obleno.aghani;

/**
 * The player's state, as the audio service reports it.
 */
public enum PlaybackState {
    Preparing, Stopped, Playing, Paused
}

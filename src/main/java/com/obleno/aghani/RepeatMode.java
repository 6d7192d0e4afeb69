/*
 * Read by Playlist.next. Under OFF, play stops after the last track once it completes.
 */
package com.obleno.aghani;

/**
 * What a playlist does when a track or the list ends.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}

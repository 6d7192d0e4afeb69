/*
 * Playlist maps positions through its shuffled index list only under SHUFFLE.
 */
package com.obleno.aghani;

/**
 * The order in which a playlist advances.
 */
public enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}

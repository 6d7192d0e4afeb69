/*
 * Covers loading a saved file, expanding and saving, with UNKNOWN before any of them.
 */
package com.obleno.aghani;

/**
 * The status of a playlist manager, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

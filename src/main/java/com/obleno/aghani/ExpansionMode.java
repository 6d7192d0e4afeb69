/*
 * Modes for expanding a playlist's remote entries; only automatic exists.
 */
package com.obleno.aghani;

/**
 * How a playlist's remote entries are expanded.
 */
public enum ExpansionMode {
    AUTOMATIC
}

/*
 * Converts colour strings into packed Android colour ints.
 */
package com.obleno.aghani;

import android.graphics.Color;

/**
 * Parses colour strings such as "#bebebe".
 */
public final class ColorParser {

    private ColorParser() {
    }

    /** Throws IllegalArgumentException for a string that is no colour. */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}

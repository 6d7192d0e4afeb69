/*
 * Turns a millisecond count into the clock string used by the player's time labels.
 */
package com.obleno.aghani;

/**
 * Formats a time in milliseconds as the screens show it: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input clamps to 0, and fractions of a second are dropped. For example, 3725999
        // ms gives 3725 s, which is 1 h, 2 min and 5 s, so the result is "1:02:05".
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        return String.format("%d:%02d", minutes, seconds);
    }
}

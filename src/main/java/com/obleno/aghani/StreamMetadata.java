/*
 * Carries a live stream's server status to a StreamMetadataListener as an immutable value. Every
 * field is final and set once by the constructor. empty() always returns one shared instance whose
 * counts and bitrate are zero and whose title is an empty string.
 */
package com.obleno.aghani;

/**
 * A Shoutcast server's status line (its /7.html page). empty() stands for a server that did not
 * answer with one.
 */
final class StreamMetadata {

    /**
     * One shared instance serves every empty() call. Its title is an empty string rather than
     * null, so getSongTitle never returns null for it.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Values are stored exactly as given, with no range or null check, so a null title passes
     * straight through to getSongTitle.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}

/*
 * Callback through which a finished status lookup hands its StreamMetadata to a screen.
 */
package com.obleno.aghani;

/**
 * Receives a live stream's server status, on the UI thread.
 */
interface StreamMetadataListener {

    void onStreamMetadataLoaded(StreamMetadata metadata);
}

/*
 * Callback that receives a track's read tags on the UI thread.
 */
package com.obleno.aghani;

/**
 * Receives the tags a track info lookup read, on the UI thread.
 */
interface MediaMetadataListener {

    void onMetadataLoaded(TrackMetadata metadata);
}

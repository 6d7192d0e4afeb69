/*
 * isLiveStream and isLocal each match exactly one constant, so FILE and PLAYLIST count as neither
 * live nor local.
 */
package com.obleno.aghani;

/**
 * The kind of a playlist entry, as named in the AudioNNNNN_track_types arrays: a bundled asset,
 * a downloadable remote file, a live stream, or a remote playlist file that expansion reads into
 * tracks.
 */
public enum TrackType {
    ASSET, FILE, STREAM, PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isLocal() {
        return this == ASSET;
    }
}

/*
 * Collects playlist metadata and tracks through chained setters. build then walks the four arrays
 * in index order, adding plain entries as they are and replacing each PLAYLIST entry with the
 * tracks read from its M3U file. state moves from PENDING to RUNNING and ends at DONE, ERROR or
 * CANCELLED. It is volatile because cancel is called from another thread while build checks it
 * between entries and between lines. The playlist object is created in the constructor and filled
 * in place, so tracks from withTracks(List) come first.
 */
package com.obleno.aghani;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Builds a manager's playlist from the four track arrays, expanding each PLAYLIST entry: the
 * entry's URL names an M3U file whose lines (URLs, relative to the file, each optionally after an
 * "#EXTINF:seconds,title" line) become remote tracks. The build fails (null) when a playlist file
 * cannot be read; it can be cancelled from another thread.
 */
public class PlaylistExpander {

    private final Playlist playlist;
    private String[] files, titles, descriptions, trackTypes;
    /**
     * Volatile so that a cancel written by another thread is seen by the loops in build and
     * expand.
     */
    private volatile OperationState state = OperationState.PENDING;

    public PlaylistExpander(String id, String title) {
        playlist = new Playlist(id, title);
    }

    PlaylistExpander withDescription(String description) {
        playlist.description = description;
        return this;
    }

    PlaylistExpander withGenre(String genre) {
        playlist.genre = genre;
        return this;
    }

    PlaylistExpander withArtist(String artist) {
        playlist.artist = artist;
        return this;
    }

    PlaylistExpander withArtwork(String artwork) {
        playlist.artwork = artwork;
        return this;
    }

    /**
     * Keeps tracks the playlist already has, ahead of those from the arrays.
     */
    PlaylistExpander withTracks(List<AudioItem> tracks) {
        for (AudioItem track : tracks)
            playlist.add(track);
        return this;
    }

    PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        return this;
    }

    /**
     * @return the expanded playlist, or null when cancelled or a playlist file could not be read.
     */
    Playlist build() {
        // A cancel that arrives before build keeps CANCELLED, so the loop never starts and null is
        // returned.
        if (state != OperationState.CANCELLED)
            state = OperationState.RUNNING;
        try {
            // withTracks with the four arrays must come before build, since the loop reads
            // files.length. A cancel stops the loop before the next entry.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = TrackType.valueOf(trackTypes[i]);
                // Every track expanded from a PLAYLIST entry takes that entry's description;
                // titles[i] is not used for it.
                if (type == TrackType.PLAYLIST)
                    expand(files[i], descriptions[i]);
                else
                    playlist.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // One unreadable file or bad URL ends the whole build. Tracks already added stay on
            // the playlist object, but null is returned.
            state = OperationState.ERROR;
            return null;
        }
        // A cancel during expand only ends the loops, so it is checked here to return null rather
        // than a partial playlist.
        if (isCancelled())
            return null;
        state = OperationState.DONE;
        return playlist;
    }

    private void expand(String location, String description) throws IOException {
        URL base = new URL(location);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(base.openStream(), StandardCharsets.UTF_8))) {
            String title = null;
            String line;
            while ((line = reader.readLine()) != null && !isCancelled()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // Keeps the text after the first comma: "#EXTINF:215,Song" gives "Song". With
                    // no comma, indexOf is -1 and the whole line is kept.
                    title = line.substring(line.indexOf(',') + 1);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // A relative line such as "b.mp3" resolves to the same folder as the M3U file;
                    // an absolute URL stays as it is. An unparsable line throws
                    // MalformedURLException, an IOException, which ends the build.
                    String uri = new URL(base, line).toString();
                    playlist.add(new AudioItem(uri, title != null ? title : line, description, TrackType.FILE));
                    // Cleared so that an EXTINF title names only the next URL. Other "#" lines
                    // between the two leave it in place.
                    title = null;
                }
            }
        }
    }

    void cancel() {
        state = OperationState.CANCELLED;
    }

    boolean isCancelled() {
        return state == OperationState.CANCELLED;
    }

    boolean isRunning() {
        return state == OperationState.RUNNING;
    }

    boolean isPending() {
        return state == OperationState.PENDING;
    }
}

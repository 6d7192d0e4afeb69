/*
 * Saves a Playlist as one JSON object in the app's private files and reads it back. The object
 * holds timestamp, id, title, description, genre, artist, artwork and a tracks array of uri,
 * title, description and type. Reading needs open first: it fills json and timestamp and sets
 * DONE, or ERROR for text that is not JSON or has no timestamp; readPlaylist then builds the
 * playlist from json. write needs the playlist given to the constructor. state is volatile so that
 * a cancel set from another thread stops open between buffer reads.
 */
package com.obleno.aghani;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist saved as JSON in the app's private files, with the time it was saved. Reading is
 * two steps: open reads the file and its timestamp, so the manager can judge its age before
 * readPlaylist makes the playlist. The state field lets another thread cancel a read.
 */
public class PlaylistFile {

    /**
     * Other code sets CANCELLED here directly. This class itself writes only RUNNING, DONE and
     * ERROR.
     */
    volatile OperationState state = OperationState.PENDING;

    /** When the file was written, in epoch milliseconds. */
    long timestamp;

    private Playlist playlist;
    private JSONObject json;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file. A file that is not a saved playlist sets the error state.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    void open(Context context, String filename) throws IOException {
        // A cancel before open leaves the state CANCELLED and json null.
        if (isCancelled())
            return;
        state = OperationState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies the file into memory 8 KB at a time. A cancel stops after the current chunk,
            // and the check below returns without parsing.
            while ((count = in.read(buffer)) > 0 && !isCancelled())
                bytes.write(buffer, 0, count);
        }
        if (isCancelled())
            return;
        try {
            // Decoded as UTF-8, the same charset write encodes with.
            json = new JSONObject(bytes.toString("UTF-8"));
            timestamp = json.getLong("timestamp");
            state = OperationState.DONE;
        } catch (JSONException e) {
            // Covers text that is not JSON and an absent or non-numeric timestamp. An IOException
            // from reading propagates instead and leaves the state RUNNING.
            state = OperationState.ERROR;
        }
    }

    /**
     * Needs a successful open, since it reads the json that open stored.
     */
    Playlist readPlaylist(Context context) throws IOException {
        try {
            // id is required. Title, description, genre, artist and artwork fall back to null when
            // absent.
            Playlist result = new Playlist(json.getString("id"), json.optString("title", null));
            result.description = json.optString("description", null);
            result.genre = json.optString("genre", null);
            result.artist = json.optString("artist", null);
            result.artwork = json.optString("artwork", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and type are required per track; an absent one raises JSONException, which
                // becomes an IOException.
                result.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.getString("type"))));
            }
            return result;
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type for any read failure.
            throw new IOException(e);
        }
    }

    void write(Context context, String filename) throws IOException {
        state = OperationState.RUNNING;
        try {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getTracks()) {
                // org.json drops a key whose value is null, so a track without a title is saved
                // without one and read back as null by optString.
                tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDetails()).put("type", item.getTrackType().name()));
            }
            // Epoch milliseconds, taken before the file is written.
            timestamp = System.currentTimeMillis();
            String text = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
                    .put("title", playlist.getTitle()).put("description", playlist.getDescription())
                    .put("genre", playlist.getGenre()).put("artist", playlist.getArtist())
                    .put("artwork", playlist.getArtwork()).put("tracks", tracks).toString();
            // MODE_PRIVATE replaces any existing file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = OperationState.DONE;
        } catch (JSONException e) {
            // On this or any other exception the state stays RUNNING.
            throw new IOException(e);
        }
    }

    boolean isCancelled() {
        return state == OperationState.CANCELLED;
    }

    boolean hasError() {
        return state == OperationState.ERROR;
    }

    boolean isRunning() {
        return state == OperationState.RUNNING;
    }

    boolean isPending() {
        return state == OperationState.PENDING;
    }
}

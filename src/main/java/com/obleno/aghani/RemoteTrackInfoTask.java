/*
 * An AsyncTask run with the track URI as its first parameter. doInBackground opens an HTTP
 * connection with 10-second connect and read timeouts, passes the body to MetadataReader and
 * copies title, artist, album and year into a TrackMetadata. onPostExecute delivers it to the
 * listener, and onCancelled drops the listener so a late result is not delivered.
 */
package com.obleno.aghani;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote track over HTTP off the UI thread and hands a TrackMetadata to the
 * listener on the UI thread, unless the task was cancelled first. A track that cannot be reached or
 * has no tag gives TrackMetadata.empty().
 */
final class RemoteTrackInfoTask extends AsyncTask implements TrackInfoTask {

    private MediaMetadataListener listener;

    RemoteTrackInfoTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    private static TrackMetadata loadMetadata(String uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            MetadataHolder holder = new MetadataReader().read(connection.getInputStream());
            // A null holder means the stream had no tag; it falls through to the empty result.
            if (holder != null) {
                return new MetadataBuilder().title(holder.title).artist(holder.artist).album(holder.album).year(holder.year).build();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Runs whether reading worked or failed, so each call releases its connection.
                connection.disconnect();
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadMetadata((String) params[0]);
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded((TrackMetadata) result);
        }
    }
}

/*
 * An AsyncTask run with the stream URI as its first parameter. doInBackground fetches the status
 * page from the stream's host, strips the markup, splits the text into seven fields and parses the
 * first six as integers. onPostExecute passes the StreamMetadata to the listener unless the task
 * was cancelled. onCancelled drops the listener so a late result is not delivered.
 */
package com.obleno.aghani;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's Shoutcast status page (/7.html on the stream's server) off the UI thread
 * and hands a StreamMetadata to the listener on the UI thread, unless the task was cancelled
 * first. The page holds one line: currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle. No answer or another answer gives StreamMetadata.empty().
 */
final class RemoteTrackInfoTask2 extends AsyncTask implements TrackInfoTask {

    private StreamMetadataListener listener;

    RemoteTrackInfoTask2(StreamMetadataListener listener) {
        this.listener = listener;
    }

    private static StreamMetadata loadMetadata(String uri) {
        HttpURLConnection connection = null;
        try {
            // Resolving the absolute path "/7.html" against the stream URI keeps its scheme, host
            // and port and replaces its path and query.
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Delimiting on the start of input makes next() return the whole body as one token.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String page = scanner.hasNext() ? scanner.next() : "";
            // The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,A, B" gives the
            // title "A, B".
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length == 7) {
                return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                        Integer.parseInt(fields[5]), fields[6]);
            }
        } catch (IOException | NumberFormatException e) {
            // A non-numeric field throws NumberFormatException and, like a network failure, gives
            // the empty result.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return StreamMetadata.empty();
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
            this.listener.onStreamMetadataLoaded((StreamMetadata) result);
        }
    }
}

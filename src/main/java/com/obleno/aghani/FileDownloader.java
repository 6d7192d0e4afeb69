/*
 * Handles one request at a time on the IntentService worker. It streams an HTTP response into a
 * file and reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI,
 * TO_PATH and the request's AUTOPLAY flag. Cancellation works by a shared flag: onStartCommand
 * sets cancelledUri on the main thread as soon as a CANCEL arrives, and the copy loop on the
 * worker compares it against its URI after every chunk. Failed and cancelled downloads delete the
 * target file.
 */
package com.obleno.aghani;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and reports by the
 * FileDownloader broadcasts: DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR.
 * A CANCEL intent for the running URI stops it at once, before it reaches the queue.
 */
public class FileDownloader extends IntentService {

    /** Set on the main thread by CANCEL and read on the worker thread, hence volatile. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before queuing, so a cancel takes effect while a
        // download is still copying.
        if ("com.obleno.aghani.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.obleno.aghani.extra.FROM_URI");
        }
        // CANCEL intents are still queued, and onHandleIntent discards them when they come up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.obleno.aghani.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String from = intent.getStringExtra("com.obleno.aghani.extra.FROM_URI");
        final String to = intent.getStringExtra("com.obleno.aghani.extra.TO_PATH");
        final ArrayList<String> unacceptable = intent
                .getStringArrayListExtra("com.obleno.aghani.extra.UNACCEPTABLE_MIME_TYPES");
        // Clearing the flag here means only a CANCEL that arrives after this request starts can
        // stop it; an earlier cancel for the same URI is forgotten.
        cancelledUri = null;
        // DOWNLOADING is sent before connecting, so it also precedes connection errors.
        broadcast("DOWNLOADING", from, to, null, intent);
        final File file = new File(to);
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                connection.setRequestProperty("Accept",
                        intent.getStringExtra("com.obleno.aghani.extra.ACCEPT_HEADER"));
                final int code = connection.getResponseCode();
                // Any code other than 200, such as 404, ends as ERROR with "HTTP 404", and no file
                // is created.
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcast("ERROR", from, to, "HTTP " + code, intent);
                    return;
                }
                final String type = connection.getContentType();
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    broadcast("ERROR", from, to, "Unacceptable MIME type " + type, intent);
                    return;
                }
                final InputStream in = connection.getInputStream();
                // Opening the stream creates the file, or truncates an existing file at the same
                // path.
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        // The check runs once per read of at most 8192 bytes, so a cancel stops
                        // the copy within one chunk.
                        if (from.equals(cancelledUri)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Checked again after the loop, so a cancel that lands after the last chunk still
                // deletes the finished file and reports CANCELLED.
                if (from.equals(cancelledUri)) {
                    file.delete();
                    broadcast("CANCELLED", from, to, null, intent);
                } else {
                    broadcast("DOWNLOADED", from, to, null, intent);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including a bad URL or a connection problem, removes the partial
            // file and reports the exception text.
            file.delete();
            broadcast("ERROR", from, to, e.toString(), intent);
        }
    }

    private void broadcast(String name, String from, String to, String errorMessage,
            Intent request) {
        final Intent intent = new Intent("com.obleno.aghani.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obleno.aghani.extra.FROM_URI", from);
        intent.putExtra("com.obleno.aghani.extra.TO_PATH", to);
        // AUTOPLAY is copied from the request so the receiver of any outcome knows whether to play
        // afterwards.
        intent.putExtra("com.obleno.aghani.extra.AUTOPLAY",
                request.getBooleanExtra("com.obleno.aghani.extra.AUTOPLAY", false));
        // Only ERROR broadcasts carry a message.
        if (errorMessage != null) {
            intent.putExtra("com.obleno.aghani.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}

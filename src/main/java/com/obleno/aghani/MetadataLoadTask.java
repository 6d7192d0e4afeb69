/*
 * Reads embedded tags from a media file on a background thread and hands them to a listener on the
 * UI thread. execute takes one AssetFileDescriptor. doInBackground runs MediaMetadataRetriever
 * over that descriptor's byte range and builds a TrackMetadata. If there is no descriptor, or
 * reading fails, it returns TrackMetadata.empty() instead. onPostExecute delivers the result only
 * if the task wasn't cancelled, and cancelling also drops the listener.
 */
package com.obleno.aghani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask implements TrackInfoTask {

    private MediaMetadataListener listener;

    public MetadataLoadTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first descriptor is used. Its start offset and length let the retriever read media
     * stored inside a larger file, such as a packaged asset.
     */
    private static TrackMetadata loadMetadata(AssetFileDescriptor... descriptors) {
        if (descriptors[0] != null) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor curAsset = descriptors[0];
                mediaMetadataRetriever.setDataSource(curAsset.getFileDescriptor(), curAsset.getStartOffset(), curAsset.getLength());
                // The album artist is used when the track has no artist
                return new MetadataBuilder().title(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).album(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException illegalArgumentException) {
                illegalArgumentException.printStackTrace();
            } catch (RuntimeException runtimeException) {
                runtimeException.printStackTrace();
            } finally {
                // The retriever is released on every path, including after the successful return.
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        // Failures are logged, and the listener then receives empty metadata instead of an
        // exception.
        return TrackMetadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadMetadata((AssetFileDescriptor) params[0]);
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        TrackMetadata metadata = (TrackMetadata) result;
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }
}

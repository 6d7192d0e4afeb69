package com.obleno.aghani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads tags from an asset off the UI thread and hands a TrackMetadata to the listener on the UI
 * thread, unless the task was cancelled first.
 */
public final class MetadataLoadTask extends AsyncTask implements TrackInfoTask {

    private MediaMetadataListener listener;

    public MetadataLoadTask(MediaMetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first descriptor is read, and at least one element is required. A null first
     * element, or any runtime failure while reading, yields TrackMetadata.empty().
     */
    private static TrackMetadata loadMetadata(AssetFileDescriptor... descriptors) {
        if (descriptors[0] != null) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor curAsset = descriptors[0];
                mediaMetadataRetriever.setDataSource(curAsset.getFileDescriptor(), curAsset.getStartOffset(), curAsset.getLength());
                // The album artist is used when the track has no artist
                return new MetadataBuilder().title(mediaMetadataRetriever.extractMetadata(7)).artist(mediaMetadataRetriever.extractMetadata(2) != null ? mediaMetadataRetriever.extractMetadata(2) : mediaMetadataRetriever.extractMetadata(13)).album(mediaMetadataRetriever.extractMetadata(1)).year(mediaMetadataRetriever.extractMetadata(8)).duration(mediaMetadataRetriever.extractMetadata(9)).genre(mediaMetadataRetriever.extractMetadata(6)).build();
            } catch (IllegalArgumentException illegalArgumentException) {
                illegalArgumentException.printStackTrace();
            } catch (RuntimeException runtimeException) {
                runtimeException.printStackTrace();
            } finally {
                // Releases the retriever whether building the metadata succeeded or threw.
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadMetadata((AssetFileDescriptor) params[0]);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener means a late onPostExecute has no one to call.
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

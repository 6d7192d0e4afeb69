/*
 * Builds the track info text for a stream from its server metadata, then opens the info dialog on
 * Audio63148. With null or empty metadata the title is the item's own. Otherwise the current song
 * is appended to the title, and a multi-line block is built from the online status, listener
 * counts and bitrate. Artist, album and year are always blank on this path, the description comes
 * from the item, and the scroll resets to the top.
 */
package com.obleno.aghani;

final class SecondaryStreamInfoCallback
        implements StreamMetadataListener {

    SecondaryStreamInfoCallback(Audio63148 activity, AudioItem audioItem) {
        audioActivity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamMetadataLoaded(StreamMetadata streamMetadata) {
        audioActivity.removeDialog(3);
        audioActivity.pendingTrackInfoItem = null;
        // This is an identity check, so only the shared instance returned by
        // StreamMetadata.empty() counts as empty.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            audioActivity.trackInfoTitle = audioItem.getTitle();
            audioActivity.trackInfoShoutcast = "";
        } else {
            String lineBreak = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                // Example: the title Radio X with the song Y becomes Radio X, a blank line, then
                // Y.
                audioActivity.trackInfoTitle = audioItem.getTitle() + lineBreak + lineBreak + streamMetadata.getSongTitle();
            } else {
                audioActivity.trackInfoTitle = audioItem.getTitle();
            }
            // The online or offline label is chosen by whether getStatus() is nonzero. Each
            // following figure goes on its own line.
            audioActivity.trackInfoShoutcast = (streamMetadata.getStatus() != 0 ? audioActivity.getString(R.string.metadata_status_online) : audioActivity.getString(R.string.metadata_status_offline)) + lineBreak + audioActivity.getString(R.string.metadata_current_listeners, streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners()) + lineBreak + audioActivity.getString(R.string.metadata_peak_listeners, streamMetadata.getPeakListeners()) + lineBreak + audioActivity.getString(R.string.metadata_max_listeners, streamMetadata.getMaxListeners()) + lineBreak + audioActivity.getString(R.string.metadata_bitrate, streamMetadata.getBitrate());
        }
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoDescription = audioItem.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.trackInfoTask = null;
        audioActivity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }

    final AudioItem audioItem;
    final Audio63148 audioActivity;
}

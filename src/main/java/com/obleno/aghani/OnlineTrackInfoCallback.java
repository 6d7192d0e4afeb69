/*
 * Receives online stream metadata and opens the track-info dialog. A null or empty result keeps
 * only the item's title. Otherwise, the current song title may be appended and a multi-line status
 * block is built from the stream's online state, listener counts and bitrate. Artist, album and
 * year are always blanked, and the description comes from the item.
 */
package com.obleno.aghani;

final class OnlineTrackInfoCallback implements StreamMetadataListener {
    final Audio63153 activity;
    final AudioItem item;

    OnlineTrackInfoCallback(Audio63153 audioPlayerActivity, AudioItem item) {
        this.activity = audioPlayerActivity;
        this.item = item;
    }

    @Override
    public final void onStreamMetadataLoaded(StreamMetadata metadata) {
        this.activity.removeDialog(Audio63153.GETTING_TRACK_INFO_DIALOG_ID);
        Audio63153.clearPendingItem(this.activity);
        // The comparison is by reference, so only the instance returned by StreamMetadata.empty()
        // counts as empty here.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // The song title goes under the title after one blank line, and only when it is
            // non-empty.
            if (metadata.getSongTitle().length() > 0) {
                // Example: an item title of Radio and a song title of Song give Radio, two line
                // separators, then Song.
                this.activity.trackInfoTitle = this.item.getTitle() + newLine + newLine + metadata.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // Builds five lines joined by the platform line separator. The lines are: online or
            // offline (any non-zero status counts as online), current and unique listeners, peak
            // listeners, maximum listeners, and bitrate. Each line is formatted from a string
            // resource.
            this.activity.trackInfoShoutcast = new StringBuilder().append(metadata.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)).append(newLine).append(this.activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newLine).append(this.activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newLine).append(this.activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newLine).append(this.activity.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDetails();
        Audio63153.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio63153.clearTrackInfoTask(this.activity);
        this.activity.showDialog(Audio63153.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}

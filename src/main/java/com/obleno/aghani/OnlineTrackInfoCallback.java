package com.obleno.aghani;

/**
 * Fills the info dialog fields from stream metadata for an online track, then shows the dialog.
 */
final class OnlineTrackInfoCallback implements StreamMetadataListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    OnlineTrackInfoCallback(AudioPlayerActivity audioPlayerActivity, AudioItem item) {
        this.activity = audioPlayerActivity;
        this.item = item;
    }

    @Override
    public final void onStreamMetadataLoaded(StreamMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearLoadingState();
        // Null and the shared empty metadata both count as no metadata: the title is shown alone
        // and there is no stream text.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            this.activity.infoTitle = this.item.getTitle();
            this.activity.streamInfo = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // The song title goes under the title after one blank line, and only when it is
            // non-empty.
            if (metadata.getSongTitle().length() > 0) {
                this.activity.infoTitle = this.item.getTitle() + newLine + newLine + metadata.getSongTitle();
            } else {
                this.activity.infoTitle = this.item.getTitle();
            }
            AudioPlayerActivity audioPlayerActivity = this.activity;
            // Any non-zero status reads as online. Lines are joined with the platform line
            // separator.
            StringBuilder append = new StringBuilder().append(metadata.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)).append(newLine).append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())})).append(newLine).append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.getPeakListeners())})).append(newLine).append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.getMaxListeners())})).append(newLine).append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.getBitrate())}));
            audioPlayerActivity.streamInfo = append.toString();
        }
        // Streams carry no artist, album or year, so values left from an earlier track are
        // cleared.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoPath = this.item.getPath();
        // All fields must be set before the dialog is prepared and shown.
        AudioPlayerActivity.prepareInfoDialog(this.activity);
        this.activity.dialogShowing = true;
        this.activity.refreshInfoDialog();
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}

package com.obleno.aghani;

/**
 * Fills the info dialog from track metadata, then shows it.
 */
final class MediaMetadataCallback implements MediaMetadataListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    MediaMetadataCallback(AudioPlayerActivity audioPlayerActivity, AudioItem item) {
        this.activity = audioPlayerActivity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearLoadingState();
        this.activity.infoTitle = this.item.getTitle();
        // Null metadata blanks artist, album and year, so no earlier track's values remain.
        if (metadata != null) {
            this.activity.infoArtist = metadata.getArtist();
            this.activity.infoAlbum = metadata.getAlbum();
            this.activity.infoYear = metadata.getYear();
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // Stream text never applies here, so it is always cleared.
        this.activity.streamInfo = "";
        this.activity.infoPath = this.item.getPath();
        AudioPlayerActivity.prepareInfoDialog(this.activity);
        this.activity.dialogShowing = true;
        this.activity.refreshInfoDialog();
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

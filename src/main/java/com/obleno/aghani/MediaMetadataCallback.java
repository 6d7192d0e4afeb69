/*
 * Receives metadata read from a media item and opens the track-info dialog with it. It removes the
 * progress dialog, clears the pending item, and takes the title and description from the item.
 * Artist, album and year come from the metadata. A null metadata blanks those three fields instead
 * of keeping older values.
 */
package com.obleno.aghani;

final class MediaMetadataCallback implements MediaMetadataListener {
    final Audio63153 activity;
    final AudioItem item;

    MediaMetadataCallback(Audio63153 audioPlayerActivity, AudioItem item) {
        this.activity = audioPlayerActivity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(Audio63153.GETTING_TRACK_INFO_DIALOG_ID);
        Audio63153.clearPendingItem(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The stream field is blanked whether or not metadata arrived, because only the
        // stream-metadata path fills it.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDetails();
        Audio63153.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The task is cleared after the fields are filled and just before the dialog opens.
        Audio63153.clearTrackInfoTask(this.activity);
        this.activity.showDialog(Audio63153.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Turns the result of a metadata load for one audio item into the track info dialog. It removes
 * GETTING_INFO_DIALOG, forgets the loader task, fills the activity's artist, album and year from
 * the metadata, takes the description from the item, resets the scroll to the top and opens
 * TRACK_INFO_DIALOG.
 */
package com.obleno.aghani;

final class MetadataCallback
        implements MediaMetadataListener {

    MetadataCallback(Audio63144 activity, AudioItem audioItem) {
        audioActivity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audioActivity.removeDialog(Audio63144.GETTING_INFO_DIALOG);
        audioActivity.trackInfoLoaderTask = null;
        // The title always comes from the item, never from the loaded metadata.
        audioActivity.trackInfoTitle = audioItem.getTitle();
        // A null result leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            audioActivity.trackInfoArtist = metadata.getArtist();
            audioActivity.trackInfoAlbum = metadata.getAlbum();
            audioActivity.trackInfoYear = metadata.getYear();
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.trackInfoItem = null;
        audioActivity.showDialog(Audio63144.TRACK_INFO_DIALOG);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem audioItem;
    final Audio63144 audioActivity;
}

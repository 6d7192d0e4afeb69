package com.obleno.aghani;

/**
 * Shows tag info for an item. The title always comes from the item, never from the tags.
 */
final class TrackInfoCallback
        implements MediaMetadataListener {

    TrackInfoCallback(Audio63148 paramAudio63148, AudioItem paramAudioItem) {
        audioActivity = paramAudio63148;
        audioItem = paramAudioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata paramTrackMetadata) {
        audioActivity.removeDialog(3);
        audioActivity.pendingTrackInfoItem = null;
        audioActivity.trackInfoTitle = audioItem.getTitle();
        // Null metadata leaves artist, album and year blank instead of failing.
        if (paramTrackMetadata != null) {
            audioActivity.trackInfoArtist = paramTrackMetadata.getArtist();
            audioActivity.trackInfoAlbum = paramTrackMetadata.getAlbum();
            audioActivity.trackInfoYear = paramTrackMetadata.getYear();
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.trackInfoTask = null;
        audioActivity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem audioItem;
    final Audio63148 audioActivity;
}

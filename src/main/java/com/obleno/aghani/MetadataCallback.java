package com.obleno.aghani;

/**
 * Shows tag info for an item. The title always comes from the item, never from the tags.
 */
final class MetadataCallback
        implements MediaMetadataListener {

    MetadataCallback(Audio63144 paramAudio63144, AudioItem paramAudioItem) {
        audioActivity = paramAudio63144;
        audioItem = paramAudioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata paramTrackMetadata) {
        audioActivity.removeDialog(3);
        audioActivity.trackInfoLoaderTask = null;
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
        // The listener text is cleared because this path carries no stream data.
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.trackInfoItem = null;
        audioActivity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem audioItem;
    final Audio63144 audioActivity;
}

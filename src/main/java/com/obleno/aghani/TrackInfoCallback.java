/*
 * Completes a tag lookup for one AudioItem. It closes dialog 3 and clears the activity's pending
 * item and task references. It then copies the item's own title and details, plus the artist,
 * album and year tags, into the activity's trackInfo fields. Finally it resets the scroll, marks
 * track info as showing and shows dialog 2.
 */
package com.obleno.aghani;

/**
 * Shows tag info for an item. The title always comes from the item, never from the tags.
 */
final class TrackInfoCallback
        implements MediaMetadataListener {

    TrackInfoCallback(Audio63148 activity, AudioItem audioItem) {
        audioActivity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audioActivity.removeDialog(3);
        audioActivity.pendingTrackInfoItem = null;
        audioActivity.trackInfoTitle = audioItem.getTitle();
        // Null metadata leaves artist, album and year blank instead of failing.
        if (metadata != null) {
            audioActivity.trackInfoArtist = metadata.getArtist();
            audioActivity.trackInfoAlbum = metadata.getAlbum();
            audioActivity.trackInfoYear = metadata.getYear();
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        // A tag lookup carries no Shoutcast status, so that row is always blank on this path.
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.getDetails();
        // Every info dialog opened here starts scrolled to the top, whatever scroll position an
        // earlier dialog left behind.
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.trackInfoTask = null;
        audioActivity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    /**
     * The item whose title and details are shown; the constructor sets it, and the tags never
     * replace it.
     */
    final AudioItem audioItem;
    final Audio63148 audioActivity;
}

/*
 * Runs the fallback path of a track info lookup. It does the same cleanup as TrackInfoCallback,
 * takes the title and details from the item itself, blanks every tag and Shoutcast field, and
 * shows dialog 2.
 */
package com.obleno.aghani;

/**
 * Shows the track info dialog with only the item's own title and details, when its asset could
 * not be opened.
 */
final class TrackInfoErrorRunnable
        implements Runnable {

    TrackInfoErrorRunnable(Audio63148 activity, AudioItem audioItem) {
        audioActivity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        audioActivity.pendingTrackInfoItem = null;
        audioActivity.trackInfoTask = null;
        audioActivity.trackInfoTitle = audioItem.getTitle();
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.getDetails();
        audioActivity.trackInfoScrollY = 0;
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
        // This event label tells the fallback apart from the "MediaMetadata" label used by
        // TrackInfoCallback.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem audioItem;
    final Audio63148 audioActivity;
}

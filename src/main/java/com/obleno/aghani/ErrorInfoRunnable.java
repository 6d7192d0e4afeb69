/*
 * Opens the track info dialog using only the item's own title and details. It first removes
 * GETTING_INFO_DIALOG and forgets the loader task and item. It then blanks artist, album, year and
 * the stream block and resets the scroll to the top. The event is reported through
 * Analytics.trackEvent.
 */
package com.obleno.aghani;

final class ErrorInfoRunnable
        implements Runnable {

    ErrorInfoRunnable(Audio63144 activity, AudioItem audioItem) {
        audioActivity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(Audio63144.GETTING_INFO_DIALOG);
        audioActivity.trackInfoLoaderTask = null;
        audioActivity.trackInfoItem = null;
        audioActivity.trackInfoTitle = audioItem.getTitle();
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = audioItem.getDetails();
        audioActivity.trackInfoScrollY = 0;
        // Set before showDialog; DialogClickListener and DialogCancelListener clear it again when
        // the dialog is clicked or cancelled.
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(Audio63144.TRACK_INFO_DIALOG);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem audioItem;
    final Audio63144 audioActivity;
}

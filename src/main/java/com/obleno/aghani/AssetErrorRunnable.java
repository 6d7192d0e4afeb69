/*
 * Shows the track-info dialog using only the item's own data, for the case recorded as an
 * AssetFileDescriptor error. It removes the progress dialog and clears the activity's pending item
 * and task. The title and description come from the item, and the other fields are left blank.
 */
package com.obleno.aghani;

final class AssetErrorRunnable implements Runnable {
    final Audio63153 activity;
    final AudioItem item;

    AssetErrorRunnable(Audio63153 audioPlayerActivity, AudioItem item) {
        this.activity = audioPlayerActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio63153.GETTING_TRACK_INFO_DIALOG_ID);
        Audio63153.clearPendingItem(this.activity);
        Audio63153.clearTrackInfoTask(this.activity);
        // Artist, album, year and stream fields are blanked so that text from an earlier track
        // does not carry over into this dialog.
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDetails();
        Audio63153.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio63153.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

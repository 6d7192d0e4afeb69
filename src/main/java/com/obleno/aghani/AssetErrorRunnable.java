package com.obleno.aghani;

/**
 * Fallback that shows the info dialog with only the item's title and path.
 */
final class AssetErrorRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AssetErrorRunnable(AudioPlayerActivity audioPlayerActivity, AudioItem item) {
        this.activity = audioPlayerActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearLoadingState();
        this.activity.refreshInfoDialog();
        // The remaining fields are blanked so nothing from a previous track shows.
        this.activity.infoTitle = this.item.getTitle();
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.streamInfo = "";
        this.activity.infoPath = this.item.getPath();
        AudioPlayerActivity.prepareInfoDialog(this.activity);
        this.activity.dialogShowing = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.obleno.aghani;

import android.content.DialogInterface;

/**
 * Cancelling the dialog interrupts the load task and clears the loading state.
 */
final class CancelDownloadOnCancelListener implements DialogInterface.OnCancelListener {
    final AudioPlayerActivity activity;

    CancelDownloadOnCancelListener(AudioPlayerActivity audioPlayerActivity) {
        this.activity = audioPlayerActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a running task the cancel changes nothing, and the dialog is not removed.
        if (this.activity.loadTask != null) {
            this.activity.loadTask.cancel(true);
            this.activity.refreshInfoDialog();
            this.activity.clearLoadingState();
            this.activity.removeDialog(3);
        }
    }
}

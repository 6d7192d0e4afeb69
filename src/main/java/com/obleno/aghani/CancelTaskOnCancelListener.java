package com.obleno.aghani;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, stops any running load task and resets the loading UI.
 */
final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final AudioActivity activity;

    CancelTaskOnCancelListener(AudioActivity audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task there is nothing to undo, and the dialog is not removed.
        if (this.activity.loadTask != null) {
            this.activity.loadTask.cancel(true);
            AudioActivity.refreshInfoDialog(this.activity);
            AudioActivity.clearLoadingState(this.activity);
            this.activity.removeDialog(3);
        }
    }
}

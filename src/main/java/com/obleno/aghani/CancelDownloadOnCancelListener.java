/*
 * When the dialog is cancelled, any running track-info task is cancelled with interruption
 * allowed. The task and pending item are then cleared and dialog id 3 is removed. With no task,
 * nothing happens.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class CancelDownloadOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio63148 activity;

    CancelDownloadOnCancelListener(Audio63148 audioPlayerActivity) {
        this.activity = audioPlayerActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.trackInfoTask = null;
            this.activity.pendingTrackInfoItem = null;
            this.activity.removeDialog(3);
        }
    }
}

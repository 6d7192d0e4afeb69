/*
 * On dialog cancel, stops the activity's track-info task if one exists, passing true so its thread
 * may be interrupted. It then drops the task and pending item and removes dialog id 3.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio63148 activity;

    CancelTaskOnCancelListener(Audio63148 audioActivity) {
        this.activity = audioActivity;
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

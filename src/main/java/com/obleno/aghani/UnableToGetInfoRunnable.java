/*
 * Handles a failed track-info lookup by removing the progress dialog and showing a long toast. The
 * pending item and task fields are left as they were.
 */
package com.obleno.aghani;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio63153 activity;

    UnableToGetInfoRunnable(Audio63153 audioPlayerActivity) {
        this.activity = audioPlayerActivity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio63153.GETTING_TRACK_INFO_DIALOG_ID);
        // Closes the dialog and shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes GETTING_INFO_DIALOG and shows a long toast with the unable_to_get_track_info message
 * instead of track details.
 */
package com.obleno.aghani;

import android.widget.Toast;

final class TrackInfoErrorToast
        implements Runnable {

    TrackInfoErrorToast(Audio63144 activity) {
        audioActivity = activity;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(Audio63144.GETTING_INFO_DIALOG);
        // No info dialog is opened on this path.
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio63144 audioActivity;
}

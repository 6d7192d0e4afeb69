package com.obleno.aghani;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio63153 activity;

    UnableToGetInfoRunnable(Audio63153 audioPlayerActivity) {
        this.activity = audioPlayerActivity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes the dialog and shows a long toast. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

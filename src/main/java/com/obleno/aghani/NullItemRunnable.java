/*
 * Posted as a Runnable, it removes dialog 3 from the Audio63148 it holds and shows a long toast.
 * The activity reference is kept until the runnable runs.
 */
package com.obleno.aghani;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user no track info could be read.
 */
final class NullItemRunnable
        implements Runnable {

    NullItemRunnable(Audio63148 activity) {
        audioActivity = activity;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio63148 audioActivity;
}

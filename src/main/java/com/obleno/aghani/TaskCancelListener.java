/*
 * When its dialog is cancelled and a track info loader is pending, this cancels the loader with
 * interruption allowed. It then forgets the loader and its item and removes GETTING_INFO_DIALOG so
 * the dialog is rebuilt next time. With no loader pending, it does nothing.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class TaskCancelListener
        implements DialogInterface.OnCancelListener {

    TaskCancelListener(Audio63144 activity) {
        audioActivity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audioActivity.trackInfoLoaderTask != null) {
            audioActivity.trackInfoLoaderTask.cancel(true);
            audioActivity.trackInfoItem = null;
            audioActivity.trackInfoLoaderTask = null;
            audioActivity.removeDialog(Audio63144.GETTING_INFO_DIALOG);
        }
    }

    final Audio63144 audioActivity;
}

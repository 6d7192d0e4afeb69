package com.obleno.aghani;

import android.content.DialogInterface;

/**
 * Clears the dialog-showing flag when any dialog button is pressed.
 */
final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
    final AudioPlayerActivity activity;

    ResetFlagOnClickListener(AudioPlayerActivity audioPlayerActivity) {
        this.activity = audioPlayerActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.dialogShowing = false;
    }
}

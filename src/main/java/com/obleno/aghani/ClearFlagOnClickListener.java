package com.obleno.aghani;

import android.content.DialogInterface;

/**
 * Dialog button handler that only marks the activity's dialog as no longer showing.
 */
final class ClearFlagOnClickListener implements DialogInterface.OnClickListener {
    final AudioActivity activity;

    ClearFlagOnClickListener(AudioActivity audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.dialogShowing = false;
    }
}

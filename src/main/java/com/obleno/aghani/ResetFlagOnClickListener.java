/*
 * Clears showingTrackInfo on any button click, whichever button was pressed, so the activity no
 * longer reports track info as displayed.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
    final Audio63148 activity;

    ResetFlagOnClickListener(Audio63148 audioPlayerActivity) {
        this.activity = audioPlayerActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}

/*
 * Clears showingTrackInfo whenever the dialog is cancelled, for example by the back key, so the
 * activity stops treating track info as shown.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class ClearFlagOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio63148 activity;

    ClearFlagOnCancelListener(Audio63148 audioPlayerActivity) {
        this.activity = audioPlayerActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}

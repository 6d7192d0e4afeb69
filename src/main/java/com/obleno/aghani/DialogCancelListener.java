/*
 * When the dialog it is attached to is cancelled, this clears showingTrackInfo on Audio63144.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class DialogCancelListener
        implements DialogInterface.OnCancelListener {

    DialogCancelListener(Audio63144 activity) {
        audioActivity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audioActivity.showingTrackInfo = false;
    }

    final Audio63144 audioActivity;
}

package com.obleno.aghani;

import android.content.DialogInterface;

final class DialogCancelListener
        implements DialogInterface.OnCancelListener {

    DialogCancelListener(Audio63144 paramAudio63144) {
        audioActivity = paramAudio63144;
    }

    @Override
    public final void onCancel(DialogInterface paramDialogInterface) {
        // Cancelling must reset the flag, or it stays true after the dialog is gone.
        audioActivity.showingTrackInfo = false;
    }

    final Audio63144 audioActivity;
}

package com.obleno.aghani;

import android.content.DialogInterface;

final class DialogClickListener
        implements DialogInterface.OnClickListener {

    DialogClickListener(Audio63144 paramAudio63144) {
        audioActivity = paramAudio63144;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // Any button clears the flag; which button was pressed is ignored.
        audioActivity.showingTrackInfo = false;
    }

    final Audio63144 audioActivity;
}

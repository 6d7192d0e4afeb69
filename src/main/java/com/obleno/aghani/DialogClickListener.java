/*
 * On any button click in its dialog, this clears showingTrackInfo on Audio63144, whatever the
 * value of which.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class DialogClickListener
        implements DialogInterface.OnClickListener {

    DialogClickListener(Audio63144 activity) {
        audioActivity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audioActivity.showingTrackInfo = false;
    }

    final Audio63144 audioActivity;
}

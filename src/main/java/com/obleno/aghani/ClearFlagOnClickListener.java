/*
 * Sets showingTrackInfo to false on a click. The which argument is ignored, so every dialog button
 * has this same effect.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class ClearFlagOnClickListener implements DialogInterface.OnClickListener {
    final Audio63148 activity;

    ClearFlagOnClickListener(Audio63148 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}

/*
 * Toggles the current-time label between visible and invisible each time it runs, flipping
 * showTimeOnNextBlink so the next run does the opposite. A null label is skipped and the flag
 * stays as it is.
 */
package com.obleno.aghani;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Audio63153 activity;

    BlinkRunnable2(Audio63153 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void run() {
        if (this.activity.timeCurrent != null) {
            if (this.activity.showTimeOnNextBlink) {
                // INVISIBLE keeps the view's layout space.
                this.activity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrent.setVisibility(View.INVISIBLE);
            }
            this.activity.showTimeOnNextBlink = !this.activity.showTimeOnNextBlink;
        }
    }
}

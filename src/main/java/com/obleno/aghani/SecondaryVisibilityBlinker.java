package com.obleno.aghani;

import android.view.View;

/**
 * Blinks the elapsed-time view: each run shows or hides it, then flips showTimeOnNextBlink.
 */
final class SecondaryVisibilityBlinker implements Runnable {
    final Audio63148 audioActivity;

    SecondaryVisibilityBlinker(Audio63148 activity) {
        this.audioActivity = activity;
    }

    @Override
    public final void run() {
        // With no view the flag is left as it is, so blinking resumes from the same phase.
        if (this.audioActivity.timeCurrentView != null) {
            if (this.audioActivity.showTimeOnNextBlink) {
                this.audioActivity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.audioActivity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // Flip the flag so the next run shows the other state
            this.audioActivity.showTimeOnNextBlink = !this.audioActivity.showTimeOnNextBlink;
        }
    }
}

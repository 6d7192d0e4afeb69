package com.obleno.aghani;

/**
 * One blink step: applies the current visibility, then flips it for the next run.
 */
final class BlinkRunnable2 implements Runnable {
    final Audio63153 activity;

    BlinkRunnable2(Audio63153 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void run() {
        if (this.activity.timeCurrent != null) {
            if (this.activity.showTimeOnNextBlink) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the view keeps its layout space.
                this.activity.timeCurrent.setVisibility(0);
            } else {
                this.activity.timeCurrent.setVisibility(4);
            }
            this.activity.showTimeOnNextBlink = !this.activity.showTimeOnNextBlink;
        }
    }
}

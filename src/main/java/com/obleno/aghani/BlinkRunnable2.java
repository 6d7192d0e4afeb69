package com.obleno.aghani;

/**
 * One blink step: applies the current visibility, then flips it for the next run.
 */
final class BlinkRunnable2 implements Runnable {
    final AudioPlayerActivity activity;

    BlinkRunnable2(AudioPlayerActivity audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void run() {
        if (this.activity.blinkView != null) {
            if (this.activity.blinkVisible) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the view keeps its layout space.
                this.activity.blinkView.setVisibility(0);
            } else {
                this.activity.blinkView.setVisibility(4);
            }
            AudioPlayerActivity audioActivity = this.activity;
            boolean visible = this.activity.blinkVisible;
            boolean toggled = !visible;
            audioActivity.blinkVisible = toggled;
        }
    }
}

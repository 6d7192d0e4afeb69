package com.obleno.aghani;

/**
 * Updates the progress bar and time label, and reposts itself every second while playing.
 */
final class ProgressUpdateRunnable2 implements Runnable {
    final AudioPlayerActivity activity;

    ProgressUpdateRunnable2(AudioPlayerActivity audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void run() {
        if (this.activity.service != null) {
            int position;
            if (this.activity.progressBar != null) {
                position = this.activity.service.getPosition();
                // -1 means no position. It is still passed to the bar, but the label shows 0:00.
                if (position != -1) {
                    this.activity.progressBar.setProgress(position);
                    AudioPlayerActivity.setTimeText(this.activity, AudioPlayerActivity.formatTime(position));
                } else {
                    this.activity.progressBar.setProgress(position);
                    AudioPlayerActivity.setTimeText(this.activity, "0:00");
                }
                if (this.activity.service.isPlaying()) {
                    // Rescheduling stops once playback is not playing, so another caller must post
                    // the runnable again.
                    this.activity.progressBar.postDelayed(this.activity.progressRunnable, 1000);
                    return;
                }
                return;
            }
            // Without a progress bar the whole view is refreshed instead.
            AudioPlayerActivity.refreshView();
        }
    }
}

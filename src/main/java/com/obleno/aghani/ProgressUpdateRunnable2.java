/*
 * Moves the seek bar and time label to the service's current position. While playback continues,
 * it posts the activity's progressRunnable again after PROGRESS_UPDATE_INTERVAL, forming a
 * repeating loop that stops once the service is no longer playing.
 */
package com.obleno.aghani;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio63153 activity;

    ProgressUpdateRunnable2(Audio63153 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            int position;
            if (this.activity.seekBar != null) {
                position = this.activity.audioService.getPosition();
                // A position of -1 is still passed to the bar unchanged, but the label shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    Audio63153.showTimeCurrent(this.activity, Audio63153.formatTime(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    Audio63153.showTimeCurrent(this.activity, "0:00");
                }
                // The next run is scheduled only while playing. After a pause or stop, nothing is
                // posted, and the loop stays idle until it is posted again.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, Audio63153.PROGRESS_UPDATE_INTERVAL);
                }
            }
            // Without a progress bar nothing is done.
        }
    }
}

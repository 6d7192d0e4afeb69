/*
 * Updates the Audio63144 seek bar and elapsed-time text from the audio service's position. While
 * the service is playing, it posts the activity's seekBarUpdater to run again in 1000 ms. Once
 * playback stops, nothing is posted.
 */
package com.obleno.aghani;

final class ProgressUpdater implements Runnable {
    final Audio63144 audioActivity;

    ProgressUpdater(Audio63144 activity) {
        this.audioActivity = activity;
    }

    @Override
    public final void run() {
        if (this.audioActivity.audioService != null) {
            if (this.audioActivity.seekBar != null) {
                int position = this.audioActivity.audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if (position != -1) {
                    this.audioActivity.seekBar.setProgress(position);
                    this.audioActivity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.audioActivity.seekBar.setProgress(position);
                    this.audioActivity.setCurrentTime("0:00");
                }
                if (this.audioActivity.audioService.isPlaying()) {
                    this.audioActivity.seekBar.postDelayed(this.audioActivity.seekBarUpdater, 1000);
                }
            }
        }
    }
}

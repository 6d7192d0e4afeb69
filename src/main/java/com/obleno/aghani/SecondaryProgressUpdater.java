/*
 * Updates the Audio63148 seek bar and elapsed-time text from the audio service's position. While
 * the service is playing, it posts the activity's progressRunnable to run again in 1000 ms. When
 * playback stops, nothing is posted.
 */
package com.obleno.aghani;

final class SecondaryProgressUpdater
        implements Runnable {

    SecondaryProgressUpdater(Audio63148 activity) {
        audioActivity = activity;
    }

    @Override
    public final void run() {
        if (audioActivity.audioService != null) {
            if (audioActivity.seekBar != null) {
                int position = audioActivity.audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if (position != -1) {
                    audioActivity.seekBar.setProgress(position);
                    audioActivity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    audioActivity.seekBar.setProgress(position);
                    audioActivity.setCurrentTime("0:00");
                }
                if (audioActivity.audioService.isPlaying()) {
                    audioActivity.seekBar.postDelayed(audioActivity.progressRunnable, 1000L);
                }
            }
        }
    }

    final Audio63148 audioActivity;
}

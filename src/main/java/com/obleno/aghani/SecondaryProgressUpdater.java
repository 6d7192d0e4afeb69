package com.obleno.aghani;

final class SecondaryProgressUpdater
        implements Runnable {

    SecondaryProgressUpdater(Audio63148 paramAudio63148) {
        audioActivity = paramAudio63148;
    }

    @Override
    public final void run() {
        // Does nothing until the service is bound.
        if (audioActivity.audioService != null) {
            if (audioActivity.seekBar != null) {
                int i = audioActivity.audioService.getPosition();
                if (i != -1) {
                    audioActivity.seekBar.setProgress(i);
                    audioActivity.setCurrentTime(TimeFormatter.format(i));
                } else {
                    // A position of -1 goes straight to the seek bar, while the label reads
                    // "0:00".
                    audioActivity.seekBar.setProgress(i);
                    audioActivity.setCurrentTime("0:00");
                }
                if (audioActivity.audioService.isPlaying()) {
                    // Repeats every 1000 ms only while playing. Once playback stops, nothing here
                    // posts it again.
                    audioActivity.seekBar.postDelayed(audioActivity.progressRunnable, 1000L);
                }
            }
        }
    }

    final Audio63148 audioActivity;
}

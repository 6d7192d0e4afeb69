/*
 * Lets the user seek with the progress bar. Only user-made moves act, and the service is told to
 * seek only while the activity's playlist is the one playing. Starting and stopping touch tracking
 * do nothing.
 */
package com.obleno.aghani;

import android.widget.SeekBar;

final class PlaybackSeekListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio63148 activity;

    PlaybackSeekListener2(Audio63148 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code arrives with fromUser false and is ignored, so updating the bar
        // never seeks. A null service also skips everything, including the label.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlaylistPlaying()) {
                this.activity.audioService.seekTo(progress);
            }
            // The label follows the thumb even when another playlist is playing.
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

package com.obleno.aghani;

import android.widget.SeekBar;

/**
 * Seeks playback when the user drags the progress bar.
 */
final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final AudioActivity activity;

    ProgressSeekListener(AudioActivity audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code reports fromUser as false, so the periodic progress refresh never
        // causes a seek.
        if (fromUser && this.activity.service != null) {
            if (this.activity.isSeekable()) {
                this.activity.service.seekTo(progress);
            }
            // The time label follows the thumb even when the track can't seek.
            AudioActivity.setTimeText(this.activity, AudioActivity.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

package com.obleno.aghani;

import android.widget.SeekBar;

/**
 * Seeks playback when the user drags the progress bar.
 */
final class PlaybackSeekListener2 implements SeekBar.OnSeekBarChangeListener {
    final AudioPlayerActivity activity;

    PlaybackSeekListener2(AudioPlayerActivity audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code has fromUser false, so the periodic refresh never causes a seek.
        if (fromUser && this.activity.service != null) {
            if (this.activity.isSeekable()) {
                this.activity.service.seekTo(progress);
            }
            // The label follows the thumb even when the track can't seek.
            AudioPlayerActivity.setTimeText(this.activity, AudioPlayerActivity.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

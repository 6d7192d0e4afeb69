/*
 * Handles drags on the Audio63144 seek bar. Changes that don't come from the user, or that happen
 * with no service, are ignored. Otherwise the service seeks only when it is playing this
 * activity's playlist, but the time text follows the thumb either way.
 */
package com.obleno.aghani;

import android.widget.SeekBar;

final class SeekBarListener
        implements SeekBar.OnSeekBarChangeListener {

    SeekBarListener(Audio63144 activity) {
        audioActivity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioActivity.audioService != null) {
            if (audioActivity.isPlayingThisPlaylist()) {
                audioActivity.audioService.seekTo(progress);
            }
            audioActivity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    final Audio63144 audioActivity;
}

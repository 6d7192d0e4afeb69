package com.obleno.aghani;

import android.widget.SeekBar;

final class SeekBarListener
        implements SeekBar.OnSeekBarChangeListener {

    SeekBarListener(Audio63144 paramAudio63144) {
        audioActivity = paramAudio63144;
    }

    @Override
    public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
        // Only user drags act here; progress set from code is ignored.
        if (paramBoolean && audioActivity.audioService != null) {
            // The label follows the thumb even when another playlist is playing, but no seek
            // happens then.
            if (audioActivity.isPlayingThisPlaylist()) {
                audioActivity.audioService.seekTo(paramInt);
            }
            audioActivity.setCurrentTime(TimeFormatter.format(paramInt));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar paramSeekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar paramSeekBar) {
    }

    final Audio63144 audioActivity;
}

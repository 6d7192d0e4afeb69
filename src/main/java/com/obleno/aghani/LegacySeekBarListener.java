/*
 * Turns user drags on the seek bar into seeks and current-time label updates for Audio63153;
 * starting and stopping a drag do nothing.
 */
package com.obleno.aghani;

final class LegacySeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    LegacySeekBarListener(Audio63153 parent) {
        _parent = parent;
    }

    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
    }

    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
    }

    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser filters out programmatic setProgress calls, so positions pushed into the bar
        // never feed back into seekTo.
        if (fromUser && _parent.audioService != null) {
            // If audio is already playing, seek to that position
            if (_parent.isPlayingPlaylist()) {
                _parent.audioService.seekTo(progress);
            }
 
            // Update time labels
            Audio63153.showTimeCurrent(_parent, Audio63153.formatTime(progress));
        }
    }
    
    private final Audio63153 _parent;
}

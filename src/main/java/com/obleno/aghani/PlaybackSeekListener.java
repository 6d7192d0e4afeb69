/*
 * Turns user drags on the seek bar into service seeks and current-time label updates; starting and
 * stopping a drag are ignored.
 */
package com.obleno.aghani;

import android.widget.SeekBar;

final class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {
    PlaybackSeekListener(Audio63156 parent) {
        _parent = parent;
    }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser excludes setProgress calls from the progress updater, so those never loop back
        // into seekTo.
        if (fromUser && _parent.audioService != null) {
            // If audio is already playing, seek to that position
            if (_parent.isServicePlayingPlaylist()) {
                _parent.audioService.seekTo(progress);
            }
 
            // Update time labels
            _parent.setCurrentTime(TimeFormatter.format(progress));
        }
	}
	
	private final Audio63156 _parent;
}

/*
 * Copies the service's playback position into the seek bar and current-time label. While the
 * service plays, it repeats once a second by posting the parent's progressRunnable on the seek
 * bar.
 */
package com.obleno.aghani;

final class ProgressUpdateRunnable implements Runnable {
    ProgressUpdateRunnable(Audio63156 parent) {
        _parent = parent;
    }

	@Override
	public void run() {
		if (_parent.audioService != null) {
            if (_parent.seekBar != null) {
                // Update SeekBar
                int newPosition = _parent.audioService.getPosition();
                // -1 means the position is unknown: the bar receives -1 as is, while the label
                // resets to 0:00.
                if (newPosition != -1) {
                	_parent.seekBar.setProgress(newPosition);
                	_parent.setCurrentTime(TimeFormatter.format(newPosition));
                } else {
                    // Reset if position unknown
                	_parent.seekBar.setProgress(newPosition);
                	_parent.setCurrentTime("0:00");
                }
                
                // If audio is still playing, schedule another update in a second
                if (_parent.audioService.isPlaying()) {
                	// Once playback stops, nothing reposts, so updates resume only when something
                	// posts the runnable again.
                	_parent.seekBar.postDelayed(_parent.progressRunnable, 1000);
                }
            }
        }
	}
	
	private final Audio63156 _parent;
}

/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; no track-info
 * fields change.
 */
package com.obleno.aghani;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    TrackInfoFailureRunnable(Audio63156 parent) {
        _parent = parent;
    }

    @Override
	public void run() {
        // Clean up and notify user
        _parent.removeDialog(3);
        Toast.makeText(_parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio63156 _parent;
}

/*
 * Shows or hides the current-time view on each run, alternating through the parent's
 * showTimeOnNextBlink flag; each post gives one step, since the runnable never reposts itself.
 */
package com.obleno.aghani;

final class AltBlinkRunnable implements Runnable {
    AltBlinkRunnable(Audio63156 parent) {
        _parent = parent;
    }

	@Override
	public void run() {
        if (_parent.timeCurrentView != null) {
            if (_parent.showTimeOnNextBlink) {
            	_parent.timeCurrentView.setVisibility(android.view.View.VISIBLE);
            } else {
            	_parent.timeCurrentView.setVisibility(android.view.View.INVISIBLE);
            }
            
            // The flag only flips when the view exists, so the next run takes the opposite state.
            _parent.showTimeOnNextBlink = !_parent.showTimeOnNextBlink;
        }
	}
	
	private final Audio63156 _parent;
}

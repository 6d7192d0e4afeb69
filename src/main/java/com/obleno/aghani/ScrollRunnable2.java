/*
 * Restores the track-info scroll view to the parent's saved vertical offset, read when the
 * runnable runs rather than when it is built; x is always 0.
 */
package com.obleno.aghani;

final class ScrollRunnable2 implements Runnable {
    ScrollRunnable2(Audio63156 parent, android.widget.ScrollView trackInfoScrollView) {
    	_parent = parent;
    	_trackInfoScrollView = trackInfoScrollView;
    }

	@Override
	public void run() {
    	_trackInfoScrollView.scrollTo(0, _parent.trackInfoScrollY);
	}
	
	private final Audio63156 _parent;
    private final android.widget.ScrollView _trackInfoScrollView;
}

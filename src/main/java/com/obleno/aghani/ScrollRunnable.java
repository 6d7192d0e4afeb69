/*
 * Scrolls the given view to x 0 and the activity's saved trackInfoScrollY. The info callbacks
 * reset that offset to 0 before each new dialog.
 */
package com.obleno.aghani;

import android.widget.ScrollView;

final class ScrollRunnable
        implements Runnable {

    ScrollRunnable(Audio63144 activity, ScrollView scrollView) {
        audioActivity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audioActivity.trackInfoScrollY);
    }

    final ScrollView scrollView;
    final Audio63144 audioActivity;
}

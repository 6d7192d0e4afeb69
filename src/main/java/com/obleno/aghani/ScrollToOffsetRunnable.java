/*
 * Scrolls the given view vertically to the activity's trackInfoScrollY with x fixed at 0. The
 * offset is read when the runnable runs, not when it is built.
 */
package com.obleno.aghani;

import android.widget.ScrollView;

final class ScrollToOffsetRunnable implements Runnable {
    final Audio63148 activity;
    final ScrollView scrollView;

    ScrollToOffsetRunnable(Audio63148 audioPlayerActivity, ScrollView scrollView) {
        this.activity = audioPlayerActivity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}

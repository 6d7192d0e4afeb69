/*
 * On run, scrolls the view to x 0 and the activity's current trackInfoScrollY. The value is taken
 * at run time, so later updates to the offset apply.
 */
package com.obleno.aghani;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio63148 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio63148 audioActivity, ScrollView scrollView) {
        this.activity = audioActivity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}

package com.obleno.aghani;

import android.widget.ScrollView;

final class ScrollRunnable
        implements Runnable {

    ScrollRunnable(Audio63144 paramAudio63144, ScrollView paramScrollView) {
        audioActivity = paramAudio63144;
        scrollView = paramScrollView;
    }

    @Override
    public final void run() {
        // Restores the saved vertical offset; the horizontal offset is always reset to 0.
        scrollView.scrollTo(0, audioActivity.trackInfoScrollY);
    }

    final ScrollView scrollView;
    final Audio63144 audioActivity;
}

/*
 * Static tracking calls that each write one debug line and keep no state, so their order and any
 * repeated calls have no effect beyond the log.
 */
package com.obleno.aghani;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics tracking service, which is not part of this app: every call is only
 * logged with android.util.Log under the tag "Analytics".
 */
public final class Analytics {

    /**
     * Shared with AnalyticsLifecycle, so the lines from both classes can be filtered under one
     * tag.
     */
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getClass().getSimpleName());
    }

    public static void startSession(Context context, String screen) {
        Log.d(TAG, "startSession " + screen);
    }

    public static void endSession(Context context) {
        Log.d(TAG, "endSession " + context.getClass().getSimpleName());
    }

    public static void trackView(String view) {
        Log.d(TAG, "trackView " + view);
    }

    public static void trackEvent(String category, String action, String label) {
        // The parts are joined with "/", and a null part prints as "null", so trackEvent("play",
        // null, "x") logs "trackEvent play/null/x".
        Log.d(TAG, "trackEvent " + category + "/" + action + "/" + label);
    }

    public static void trackMarketUri(String category, String uri, String label) {
        Log.d(TAG, "trackMarketUri " + category + "/" + uri + "/" + label);
    }

    public static void trackMarketName(String category, String name, String label) {
        Log.d(TAG, "trackMarketName " + category + "/" + name + "/" + label);
    }

    public static void send() {
        Log.d(TAG, "send");
    }
}

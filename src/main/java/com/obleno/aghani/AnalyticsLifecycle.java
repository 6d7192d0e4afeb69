/*
 * Static lifecycle hooks that write one debug line per call and keep no state. Each line is the
 * event name plus the activity's simple class name.
 */
package com.obleno.aghani;

import android.app.Activity;
import android.util.Log;

/**
 * Part of the analytics stand-in (see Analytics): the screens report their lifecycle here, and
 * each call is only logged.
 */
public final class AnalyticsLifecycle {

    /**
     * This is the same tag as Analytics, so lifecycle lines and tracking lines show up together.
     */
    private static final String TAG = "Analytics";

    private AnalyticsLifecycle() {
    }

    private static void log(String event, Activity activity) {
        // A null activity, as onRestart passes, drops the name, so the line is only the event
        // name, for example "onRestart".
        Log.d(TAG, event + (activity == null ? "" : " " + activity.getClass().getSimpleName()));
    }

    public static void onCreate(Activity activity) {
        log("onCreate", activity);
    }

    public static void onStart(Activity activity) {
        log("onStart", activity);
    }

    public static void onRestart() {
        log("onRestart", null);
    }

    public static void onResume(Activity activity) {
        log("onResume", activity);
    }

    public static void onPause(Activity activity) {
        log("onPause", activity);
    }

    public static void onStop(Activity activity) {
        log("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        log("onDestroy", activity);
    }

    public static void onBackPressed(Activity activity) {
        log("onBackPressed", activity);
    }
}

/*
 * Static-only holder whose private constructor blocks instances and whose setup method has an
 * empty body.
 */
package com.obleno.aghani;

import android.app.Activity;

/**
 * Start-up hook the screens call from onCreate. This app has no per-screen set-up beyond what
 * the screens do themselves, so it does nothing.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    public static void setup(Activity activity) {
    }
}

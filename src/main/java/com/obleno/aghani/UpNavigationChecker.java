/*
 * Decides once per instance whether home should act as up, caching the answer so later calls
 * ignore their arguments.
 */
package com.obleno.aghani;

import android.app.Activity;

public final class UpNavigationChecker {
    private boolean useHomeAsUp;
    private boolean resolved;

    public final boolean shouldUseHomeAsUp(Activity callingActivity, String homePreference) {
        if (!this.resolved) {
            this.useHomeAsUp = false;
            // The result is false only when the preference is exactly none and no parent activity
            // name is found. Any other preference, including null, gives true.
            if (!("none".equals(homePreference) && ActionBarHelper.getParentActivityName(callingActivity) == null)) {
                this.useHomeAsUp = true;
            }
            this.resolved = true;
        }
        return this.useHomeAsUp;
    }
}

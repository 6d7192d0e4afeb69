/*
 * Creates the fixed "no data connection" alert that screens show as dialog 0; there is no per-show
 * state to prepare.
 */
package com.obleno.aghani;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the screens' dialog 0, the data connection notice.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(R.string.no_data_connection).setPositiveButton(R.string.ok, null).create();
    }

    /**
     * Left empty because the dialog's text never changes between showings.
     */
    public static void prepareDialog(Dialog dialog) {
    }
}

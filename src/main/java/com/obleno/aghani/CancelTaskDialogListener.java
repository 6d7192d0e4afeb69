/*
 * When the dialog is cancelled, stops the running track-info fetch with interruption and clears
 * its task, the pending item and dialog 3.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class CancelTaskDialogListener implements DialogInterface.OnCancelListener {
    CancelTaskDialogListener(Audio63156 parent) {
        _parent = parent;
    }

    @Override
	public void onCancel(DialogInterface dialog) {
        // Stop any previous fetch
        if (_parent.trackInfoTask != null) {
            // With no task running, nothing happens, so a repeated cancel is a no-op.
            _parent.trackInfoTask.cancel(true);
            _parent.pendingItem = null;
            _parent.trackInfoTask = null;
            _parent.removeDialog(3);
        }
    }
    
    private final Audio63156 _parent;
}

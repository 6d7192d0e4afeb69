/*
 * Clears showingTrackInfo when the dialog it listens to is cancelled, undoing the flag set before
 * showDialog(2).
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
    DialogCancelListener3(Audio63156 parent) {
        _parent = parent;
    }

    @Override
	public void onCancel(DialogInterface dialog) {
    	_parent.showingTrackInfo = false;
    }
    
    private final Audio63156 _parent;
}

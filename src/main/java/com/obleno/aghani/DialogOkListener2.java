/*
 * Clears showingTrackInfo when any button of the dialog it listens to is pressed, whatever which
 * holds.
 */
package com.obleno.aghani;

import android.content.DialogInterface;

final class DialogOkListener2 implements DialogInterface.OnClickListener {
    DialogOkListener2(Audio63156 parent) {
        _parent = parent;
    }

    @Override
	public void onClick(DialogInterface dialog, int which) {
    	_parent.showingTrackInfo = false;
    }
    
    private final Audio63156 _parent;
}

/*
 * Opens the track-info dialog with only the item's title and details when no metadata is
 * available. It removes dialog 3, clears trackInfoTask and pendingItem, blanks the other fields
 * and shows dialog 2.
 */
package com.obleno.aghani;

final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Audio63156 parent, AudioItem selectedItem) {
        _parent = parent;
        _selectedItem = selectedItem;
    }

    @Override
	public void run() {
        // Clean up
        _parent.removeDialog(3);
        _parent.trackInfoTask = null;
        
        _parent.pendingItem = null;
        
        // Update summary
        _parent.trackInfoTitle = _selectedItem.getTitle();
        // Blanking drops artist, album, year and stream values left from a previously shown track.
        _parent.trackInfoArtist = "";
        _parent.trackInfoAlbum = "";
        _parent.trackInfoYear = "";
        _parent.trackInfoShoutcast  = "";
        _parent.trackInfoDescription = _selectedItem.getDetails();
        
        // Display track info dialog
        _parent.trackInfoScrollY = 0;
        // Set before showDialog(2) and cleared again by the dialog's OK or cancel listener.
        _parent.showingTrackInfo = true;
        _parent.showDialog(2);
        
        // Monitor page hit
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
    
    private final Audio63156 _parent;
    private final AudioItem _selectedItem;
}

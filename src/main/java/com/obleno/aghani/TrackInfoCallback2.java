/*
 * Fills the track-info fields from media file metadata and opens the track-info dialog when the
 * fetch completes. It removes dialog 3 and clears trackInfoTask before anything else.
 */
package com.obleno.aghani;

final class TrackInfoCallback2 implements MediaMetadataListener {
    TrackInfoCallback2(Audio63156 parent, AudioItem selectedItem) {
        _parent = parent;
        _selectedItem = selectedItem;
    }

    @Override
	public void onMetadataLoaded(TrackMetadata result) {
        // Clean up
        _parent.removeDialog(3);
        _parent.trackInfoTask = null;
        
        // Update summary
        _parent.trackInfoTitle = _selectedItem.getTitle();
        // A null result blanks artist, album and year, so values from a previously shown track do
        // not remain.
        if (result != null) {
        	_parent.trackInfoArtist = result.getArtist();
        	_parent.trackInfoAlbum = result.getAlbum();
        	_parent.trackInfoYear = result.getYear();
        } else {
        	_parent.trackInfoArtist = "";
        	_parent.trackInfoAlbum = "";
        	_parent.trackInfoYear = "";
        }
        
        // Media metadata has no server summary, so the stream text is cleared.
        _parent.trackInfoShoutcast  = "";
        _parent.trackInfoDescription = _selectedItem.getDetails();
        
        // Display track info dialog
        _parent.trackInfoScrollY = 0;
        // showingTrackInfo is set and pendingItem cleared before showDialog(2); the dialog's
        // listeners clear the flag.
        _parent.showingTrackInfo = true;
        _parent.pendingItem = null;
        _parent.showDialog(2);
        
        // Monitor page hit
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
    
    private final Audio63156 _parent;
    private final AudioItem _selectedItem;
}

/*
 * Fills the parent's track-info fields from stream server metadata and opens the track-info dialog
 * once the fetch finishes. It first removes dialog 3 and clears trackInfoTask. It then builds the
 * title and a server summary and blanks artist, album and year. Last, it copies the item's details
 * as the description, resets the scroll offset, clears pendingItem and calls showDialog(2).
 */
package com.obleno.aghani;

final class AltTrackInfoCallback implements StreamMetadataListener {
    AltTrackInfoCallback(Audio63156 parent, AudioItem selectedItem) {
        _parent = parent;
        _selectedItem = selectedItem;
    }

    @Override
	public void onStreamMetadataLoaded(StreamMetadata result) {
        // Clean up
        _parent.removeDialog(3);
        _parent.trackInfoTask = null;
        
        // Update dialog message
        if (result != null && result != StreamMetadata.empty()) {
        	// The empty() test compares references, so only a result identical to
        	// StreamMetadata.empty() is treated like null.
        	String newLine = System.getProperty("line.separator");
            // Collects five lines: status (any nonzero value reads as online), current and unique
            // listeners, peak, max and bitrate, joined by the system line separator with none
            // after the last.
            StringBuilder messageBuilder = new StringBuilder();
            // getSongTitle() must not be null here. Example: item title Radio A and song Track B
            // give Radio A, two line separators, then Track B.
            if (result.getSongTitle().length() > 0) {
            	_parent.trackInfoTitle = _selectedItem.getTitle() + newLine + newLine + result.getSongTitle();
            } else {
            	_parent.trackInfoTitle = _selectedItem.getTitle();
            }
            
            // Server Status
            messageBuilder.append(result.getStatus() != 0 ? _parent.getString(R.string.metadata_status_online) : _parent.getString(R.string.metadata_status_offline)).append(newLine);
            
            // Current Listeners
            messageBuilder.append(_parent.getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners())).append(newLine);
            
            // Peak Listeners
            messageBuilder.append(_parent.getString(R.string.metadata_peak_listeners, result.getPeakListeners())).append(newLine);
            
            // Max Listeners
            messageBuilder.append(_parent.getString(R.string.metadata_max_listeners, result.getMaxListeners())).append(newLine);
            
            // Bit Rate
            messageBuilder.append(_parent.getString(R.string.metadata_bitrate, result.getBitrate()));
            
            _parent.trackInfoShoutcast = messageBuilder.toString();
        } else {
        	// Null or empty metadata leaves just the item title and an empty server summary.
        	_parent.trackInfoTitle = _selectedItem.getTitle();
        	_parent.trackInfoShoutcast = "";
        }
        
        // Update summary
        _parent.trackInfoArtist = "";
        // Stream metadata has no artist, album or year, so these are blanked to drop values left
        // from a previously shown track.
        _parent.trackInfoAlbum = "";
        _parent.trackInfoYear = "";
        _parent.trackInfoDescription = _selectedItem.getDetails();
        
        // Display track info dialog
        _parent.trackInfoScrollY = 0;
        // The scroll offset is reset because the scroll runnable reads it later. showingTrackInfo
        // is set before showDialog(2), and the dialog's OK and cancel listeners clear it again.
        _parent.showingTrackInfo = true;
        _parent.pendingItem = null;
        _parent.showDialog(2);
        
        // Monitor page hit
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
    
    private final Audio63156 _parent;
    private final AudioItem _selectedItem;
}

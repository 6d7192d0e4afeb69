package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and matches the activity's playlist against the one the service
 * holds.
 */
final class AltServiceConnection implements ServiceConnection {
    AltServiceConnection(Audio63156 parent) {
        _parent = parent;
    }

    @Override
	public void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder)service;
        _parent.audioService = (AudioService)binder.getService();
        _parent.serviceBound = true;
        
        // Initialize seek bar
        _parent.refreshSeekBar();
        
        // A paused service makes the current time blink.
        if (_parent.audioService.getState() == PlaybackState.Paused) {
        	_parent.blinkCurrentTime();
        }
        
        // Check for previous playlist
		if (_parent.playlist != null && _parent.audioService != null) {
	        Playlist currentPlaylist = _parent.audioService.getPlaylist();
	        // A service with no playlist or an empty one takes the activity's playlist, then is
	        // reset.
	        if (currentPlaylist == null || currentPlaylist.size() == 0) {
	    		// Set playlist in service
	    		_parent.audioService.setPlaylist(_parent.playlist);
	        	
	        	_parent.audioService.refreshPlaylist();
	    		_parent.audioService.setAutoResume(false);
	        } else if (_parent.playlist.isSamePlaylist(currentPlaylist)) {
                // Use the playlist held by the service
                _parent.playlist = currentPlaylist;
	            
            	// With equal content, the service's instance is adopted and handed to the adapter
            	// so both share one object. Different content leaves the service's playlist and
            	// selection untouched.
            	_parent.audioService.refreshPlaylist();
	    		_parent.audioService.setAutoResume(false);
	    		
	            PlaylistAdapter adapter = (PlaylistAdapter)_parent.getListAdapter();
	            if (adapter != null) {
	                adapter.setPlaylist(currentPlaylist);
	            }
	        }
	        
	        // Track 0 plays once when the screen asked for it
	        if (_parent.needsInitialSelection) {
	            _parent.playTrack(0);
	            _parent.needsInitialSelection = false;
	        }
		}
	        
        // Runs on every connection, even when the activity has no playlist.
        _parent.updateShuffleIndicator(_parent.getPlayOrder());
        _parent.updateRepeatIndicator(_parent.getRepeatMode());
    }
    
    @Override
	public void onServiceDisconnected(ComponentName name) {
    	_parent.serviceBound = false;
    }
    
    private final Audio63156 _parent;
}

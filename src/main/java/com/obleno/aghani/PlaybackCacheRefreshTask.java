/*
 * Reconciles each playlist item's cache entry with connectivity and the playback service off the
 * UI thread, then refreshes the list on the UI thread if anything changed. doInBackground makes
 * one pass over owner.playlist. It clears completion on entries that are offline or no longer
 * cached, starts allowed queued downloads, stops entries left playing and marks the service's
 * current item as playing, streaming or paused. The returned Boolean tells onPostExecute whether
 * to call notifyDataSetChanged on the list adapter.
 */
package com.obleno.aghani;

import android.os.AsyncTask;

final class PlaybackCacheRefreshTask extends AsyncTask {
    /**
     * Has to be assigned before execute(), since doInBackground uses it without checking for null.
     */
    Audio63156 owner;
    
	@Override
    protected Object doInBackground(Object... params) {
    	// Becomes true on any setCompleted or setStatus call and is the task's result.
    	boolean isPlaylistAdapterDirty = false;
    	
    	// Without a playlist or cache service, the task returns false and changes nothing.
    	if (owner.playlist != null && owner.cacheService != null) {
            // Both values are sampled once per run, so a change during the loop waits for the next
            // run.
            boolean isConnected = ConnectivityUtil.isNetworkAvailable();
            boolean allowTransfers = ConnectivityUtil.isTransferAllowed();
            
            if (owner.audioService != null) {
	           	// If the service holds another playlist, currentItem is AudioItem.empty(); every
	           	// PLAYING or STREAMING entry here is then stopped and nothing is promoted.
	           	boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
	           	AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
	           	int playlistCount = owner.playlist.size();
	           	for (int i = 0; i < playlistCount; i++) {
            		// Tested before each item. Work done on earlier items stays, and the flag
            		// gathered so far is returned.
            		if (isCancelled()) {
                    	break;
                    }

	           		AudioItem item = owner.playlist.getItem(i);
	           		if (item != null) {
		           		final String cacheUrl = item.getUri();
		            	final boolean isCurrent = item.isSame(currentItem);
	                    if (owner.cacheService.contains(cacheUrl)) {
	                        CacheItem cacheItem = owner.cacheService.getItem(cacheUrl);
	            	        // A completed entry is marked incomplete when offline, or when its file is missing.
	            	        if (cacheItem.isCompleted() && (!isConnected || !owner.isCached(cacheUrl))) {
	            	        	owner.cacheService.setCompleted(cacheUrl, false);
	            	        	isPlaylistAdapterDirty = true;
	            	        }
	            	        
	                        // A QUEUED entry is downloaded only when transfers are allowed and the
	                        // item is downloadable and not local.
	                        CacheState state = cacheItem.getState();
	                        if (allowTransfers && state == CacheState.QUEUED) {
	                    		if (item.isDownloadable() && !item.getTrackType().isLocal()) {
	                    			owner.cacheService.download(item.getUri(), false, false);
	                    		}
	                    	} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
	                            // Example: the service plays item 2. Items 0 and 1, still marked
	                            // STREAMING, are set STOPPED, and item 2 gets PLAYING below.
	                            if (!isCurrentPlaylist || !isCurrent) {
	            					owner.cacheService.setStatus(cacheUrl, CacheState.STOPPED);
	            					isPlaylistAdapterDirty = true;
	                            }
	                    	}
	                    }
	                    
	                    // If current track matches playlist, update state
	               		if (isCurrentPlaylist && isCurrent) {
	               			// Update playback state
	               			if (owner.audioService.isPlaying()) {
	               	            // This runs even if the cache has no entry for the URL. It sets
	               	            // the flag on every pass while the current item plays or is
	               	            // paused, so each such run refreshes the list.
	               	            if (owner.audioService.isStreaming()) {
	                                owner.cacheService.setStatus(cacheUrl, CacheState.STREAMING);
	                                isPlaylistAdapterDirty = true;
	               	            } else {
	            					owner.cacheService.setStatus(cacheUrl, CacheState.PLAYING);
	            					isPlaylistAdapterDirty = true;
	               	            }
	               	        } else if (owner.audioService.isPaused()) {
	                			owner.cacheService.setStatus(cacheUrl, CacheState.PAUSED);
	                			isPlaylistAdapterDirty = true;
	               	        }
	               		}
	               	}
            	}
            } else {
            	// With no playback service, only the completion check runs, so no downloads or
            	// status changes happen.
            	int playlistCount = owner.playlist.size();
            	for (int i = 0; i < playlistCount; i++) {
            		if (isCancelled()) {
                    	break;
                    }
            		
            		AudioItem item = owner.playlist.getItem(i);
            		if (item != null) {
                		final String cacheUrl = item.getUri();
            			
            	        if (owner.cacheService.contains(cacheUrl)) {
            	        	CacheItem cacheItem = owner.cacheService.getItem(cacheUrl);
            	        	if (cacheItem.isCompleted() && (!isConnected || !owner.isCached(cacheUrl))) {
            	        		owner.cacheService.setCompleted(cacheUrl, false);
            	        		isPlaylistAdapterDirty = true;
            	        	}
            	        }
            		}
            	}
            }
        }
    	
    	return new Boolean(isPlaylistAdapterDirty);
    }
	
	@Override
	protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean refreshNeeded = (Boolean)result;
        // Skips the refresh when the task was cancelled after its background work; the list
        // adapter must be a BaseAdapter.
        if (!isCancelled() && refreshNeeded) {
        	android.widget.BaseAdapter adapter = (android.widget.BaseAdapter)owner.getListAdapter();
	        if (adapter != null) {
	            adapter.notifyDataSetChanged();
	        }
        }
    }
}

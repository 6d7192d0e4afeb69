/*
 * Installs the playlists that the playlist manager service produces into the activity and into the
 * player service. LOADED and EXPANDED both take the shared playlist from
 * Audio63148_PlaylistManager.getCurrentPlaylist(). They reapply the repeat and shuffle modes kept
 * in preferences, sync the playlist into the service and rebuild the list. LOADED also saves the
 * playlist and restarts the pause blink, while EXPANDED ends the refresh spinner. NOT_LOADED falls
 * back to expanding the playlist from resources, and an ERROR status of ERROR_EXPANDING also ends
 * the spinner.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63148$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63148 activity;

    public Audio63148$PlaylistManagerReceiver(Audio63148 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// Evaluated before activity.playlist is replaced, so it compares the service's playlist
		// with the old one. It is true when the service holds no playlist at all and false when no
		// service is bound.
		boolean isCurrent = (activity.audioService != null ?
				(activity.audioService.getPlaylist() != null ? activity.audioService.getPlaylist()
						.isSamePlaylist(activity.playlist) : true) : false);
		// Read before the swap, so the incoming playlist is given the modes stored in preferences.
		RepeatMode repeatMode = activity.getRepeatMode();
		PlayOrder shuffleMode = activity.getShuffleMode();
		// A null result skips every step below, including the save.
		Playlist newPlaylist = Audio63148_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
    		activity.playlist = newPlaylist;
			activity.playlist.setRepeatMode(repeatMode);
			activity.playlist.setPlayOrder(shuffleMode);
		    // syncServicePlaylist returns early when the service holds some other playlist, so in
		    // that case the service keeps it.
		    activity.syncServicePlaylist(activity.playlist);
		    activity.updateListAdapter(activity.getListView());
		    activity.updateShuffleIndicator(activity.getShuffleMode());
		    activity.updateRepeatIndicator(activity.getRepeatMode());
            // Saves the playlist with the reapplied modes through the same shared current-playlist
            // slot.
            activity.savePlaylist();
            // isCurrent can be true only when audioService was non-null, so the dereference below
            // has no null check of its own.
            if (isCurrent) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
            }
            // A pause in progress gets no STATE_CHANGED broadcast here, so the blink is restarted
            // for it directly.
            activity.updateSeekBar();
		    if (activity.audioService != null && activity.isPlaylistPlaying()) {
				if (activity.audioService.getState() == PlaybackState.Paused) {
				    if (activity.currentTimeBlinker != null) {
		                activity.currentTimeBlinker.start();
				    }
				}
		    }
		}
        } else if ("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// No saved playlist could be used, so the activity builds one from its resource arrays
        	// and asks the manager to expand it.
        	activity.expandPlaylist();
        } else if ("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Follows the same steps as the LOADED branch, except that it does not save the
			// playlist or touch the blinker.
			boolean isCurrent = (activity.audioService != null ?
					(activity.audioService.getPlaylist() != null ? activity.audioService.getPlaylist()
							.isSamePlaylist(activity.playlist) : true) : false);
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio63148_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
    			activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
			    activity.syncServicePlaylist(activity.playlist);
			    activity.updateListAdapter(activity.getListView());
			    activity.updateShuffleIndicator(activity.getShuffleMode());
			    activity.updateRepeatIndicator(activity.getRepeatMode());
				if (isCurrent) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// Runs even when no playlist came back, so the spinner never stays up after an
			// expansion reply.
			activity.hideRefreshProgress();
        } else if ("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.ERROR".equals(action)) {
        	// A missing status does nothing; an unknown name makes valueOf throw. Only
        	// ERROR_EXPANDING has any effect.
        	String statusValue = intent.getStringExtra("com.obleno.aghani.PlaylistManager.extra.STATUS");
        	if (statusValue != null) {
        		PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
    			switch (status) {
    			    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
     			        break;
     			    default:
        			    break;
    			}
        	}
        }
    }

}

/*
 * Reacts to the playlist manager's replies for Audio63156. A loaded or expanded playlist is taken
 * from Audio63156_PlaylistManager.getCurrentPlaylist and given the stored repeat mode and play
 * order. It is then synced with the service and shown in the list, and it is handed to the service
 * when the service holds no playlist or the same one. A not-loaded reply starts an expansion
 * instead. An ERROR carrying ERROR_EXPANDING only hides the progress indicator.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63156$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63156 activity;

	public Audio63156$PlaylistManagerReceiver(Audio63156 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean sync = false;

		String action = intent.getAction();

		if ("com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			sync = false;

			// sync is decided before activity.playlist is replaced, so it compares the service's
			// playlist with the previous local playlist, not the newly loaded one.
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(activity.playlist))
					sync = true;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlayOrder();
			Playlist currentPlaylist = Audio63156_PlaylistManager
					.getCurrentPlaylist();

			// If the manager holds no playlist, nothing changes and the screen keeps its old list.
			if (currentPlaylist != null) {
				activity.playlist = currentPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncPlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlayOrder());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only the loaded case writes the playlist file back. The expand request made in
				// expandPlaylist already asks the manager to save after expanding.
				activity.savePlaylistFile();

				// audioService is non-null whenever sync is true, because sync is set only inside
				// the null check above.
				if (sync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.refreshSeekBar();

				// Restarts the blinking time when the service is paused on this playlist, since
				// the list refresh above doesn't restore it.
				if ((activity.audioService != null)
						&& (activity.isServicePlayingPlaylist())
						&& (activity.audioService.getState() == PlaybackState.Paused)) {
					activity.blinkCurrentTime();
				}
			}
		} else if ("com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			activity.expandPlaylist();
		} else if ("com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// The same sync rule as for a loaded playlist: the service gets the new playlist only
			// if it has none or already holds the previous local one.
			sync = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(activity.playlist))
					sync = true;

			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlayOrder();
			Playlist currentPlaylist = Audio63156_PlaylistManager
					.getCurrentPlaylist();
			if (currentPlaylist != null) {
				activity.playlist = currentPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncPlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlayOrder());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (sync) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// The expanding indicator is hidden even when the manager returned no playlist, so it
			// never stays spinning after an expansion reply.
			activity.hideExpanding();
		} else if ("com.obleno.aghani.Audio63156.PlaylistManager.broadcast.ERROR"
				.equals(action)) {

			String statusText = intent
					.getStringExtra("com.obleno.aghani.PlaylistManager.extra.STATUS");
			if (statusText != null) {

				// valueOf throws on a status name that matches no PlaylistStatus constant. A null
				// STATUS extra is skipped by the check above.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideExpanding();
					break;
				default:
					break;
				}
			}
		}
	}
}

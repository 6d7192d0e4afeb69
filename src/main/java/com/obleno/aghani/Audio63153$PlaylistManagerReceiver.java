/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist is
 * taken from the manager's shared current-playlist slot, given the stored repeat and shuffle
 * modes, shown in the list and, when allowed, handed to the audio service. A failed load triggers
 * an expansion, whose own broadcast then arrives back here. Expansion success or an expansion
 * error ends the refresh progress.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63153$PlaylistManagerReceiver
        extends BroadcastReceiver {

    final Audio63153 activity;

    public Audio63153$PlaylistManagerReceiver(Audio63153 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Check if the playlist was loaded.
        if ("com.obleno.aghani.Audio63153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This runs before activity.playlist is replaced, so it compares the service's
            // playlist with the old one. The service follows the new playlist only if it has none
            // or is on this screen's list.
            boolean syncService =
                activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // The modes come from preferences, with OFF and SEQUENTIAL as defaults, and they
            // override whatever modes the playlist carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();

            // Use the loaded playlist.
            Playlist playlist = Audio63153_PlaylistManager.getCurrentPlaylist();
            // A null slot means there is nothing to apply, and the screen stays as it is.
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                Audio63153.syncPlaylist(activity, activity.playlist);
                Audio63153.showPlaylist(activity, activity.getListView());
                Audio63153.updateIndicators(activity);
                // Writes the playlist back with the modes just applied.
                activity.savePlaylist();
                if (syncService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                activity.updateSeekBar();
                if (activity.audioService != null
                        && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    // updateSeekBar does not start the paused-state blinker, so it is restarted
                    // here.
                    Audio63153.blinkCurrentTime(activity);
                }
            }
        } else if ("com.obleno.aghani.Audio63153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing usable was loaded, so expandPlaylist builds the playlist from resources and
            // the result arrives as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("com.obleno.aghani.Audio63153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean syncService =
                activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            Playlist playlist = Audio63153_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                Audio63153.syncPlaylist(activity, activity.playlist);
                Audio63153.showPlaylist(activity, activity.getListView());
                Audio63153.updateIndicators(activity);
                // Unlike the load case, no save is requested here, because expandPlaylist asks the
                // manager to save after expanding.
                if (syncService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // This runs even when no playlist came back and ends the progress that expandPlaylist
            // started.
            activity.hideRefreshProgress();
        } else if ("com.obleno.aghani.Audio63153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.obleno.aghani.Audio63153.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.obleno.aghani.PlaylistManager.extra.STATUS");
            if (status != null) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error is
                // acted on, and it stops the refresh progress.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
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

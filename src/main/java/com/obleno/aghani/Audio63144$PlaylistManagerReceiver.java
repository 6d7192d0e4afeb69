/*
 * Applies Audio63144_PlaylistManager results to the Audio63144 screen. A loaded or expanded
 * playlist is read from the manager's static current playlist and given the repeat and shuffle
 * modes from preferences. It is then handed to the audio service and shown in the list. A failed
 * load starts an expansion, and an expansion result or expansion error hides the refresh spinner.
 * Of the two success paths, only the load saves the playlist again here.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63144$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63144 activity;

    public Audio63144$PlaylistManagerReceiver(Audio63144 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean syncService = false;
        String action = intent.getAction();
        if ("com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before activity.playlist is replaced. The service is switched to the new
            // object only if it has no playlist or holds the same one as the screen.
            syncService = activity.audioService != null	&& (activity.audioService.getPlaylist() == null  || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Taken from the shared preferences, so the user's last choices override whatever
            // modes the loaded playlist carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio63144_PlaylistManager.getCurrentPlaylist();
            // A null result leaves the screen's current playlist in place.
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                activity.updateIndicators();
                activity.savePlaylist();
                if (syncService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                activity.updateSeekBar();
                // updateSeekBar does not start the blinking, so a paused service on this playlist
                // gets it here.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.blinkCurrentTime();
                }
            }
        } else if ("com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // For a PLAYLIST_NOT_LOADED result, the playlist is rebuilt from the resource arrays
            // through the manager.
            activity.expandPlaylist();
        } else if ("com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            syncService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null  || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode(); 
            Playlist expandedPlaylist = Audio63144_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                activity.updateIndicators();
                if (syncService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // This sits outside the null check, so the spinner stops even when no playlist came
            // back.
            activity.hideRefreshProgress();
        } else if ("com.obleno.aghani.Audio63144.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.obleno.aghani.PlaylistManager.extra.STATUS");
            if (statusString != null) { 
                // valueOf throws IllegalArgumentException for a status name with no matching
                // constant.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                switch (playlistStatus) {
                    // Only an expansion failure is handled; any other status is ignored.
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

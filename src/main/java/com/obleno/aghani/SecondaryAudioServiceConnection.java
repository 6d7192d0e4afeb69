/*
 * Connects the Audio63148 activity to the audio playback service once it is bound. On connect it
 * stores the service, sets serviceConnected, refreshes the seek bar and starts currentTimeBlinker
 * if playback is paused. A service with no tracks receives the activity's playlist. A service
 * holding the same playlist gives its instance to the activity and to the list adapter. A pending
 * initial selection then plays track 0. Shuffle and repeat indicators are always redrawn from the
 * activity's current modes. On disconnect only serviceConnected is cleared.
 */
package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryAudioServiceConnection
        implements ServiceConnection {

    SecondaryAudioServiceConnection(Audio63148 activity) {
        audioActivity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        audioActivity.audioService = (AudioService) ((ServiceBinder)
                service).getService();
        audioActivity.serviceConnected = true;
        audioActivity.updateSeekBar();
        if (audioActivity.audioService.getState() == PlaybackState.Paused) {
            audioActivity.currentTimeBlinker.start();
        }
        if (audioActivity.playlist != null && audioActivity.audioService != null) {
            Playlist playlist = audioActivity.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                audioActivity.audioService.setPlaylist(audioActivity.playlist);
                audioActivity.audioService.refreshPlaylist();
                audioActivity.audioService.setAutoResume(false);
            } else if (audioActivity.playlist.isSamePlaylist(playlist)) {
                // Adopting the service's instance keeps the activity, the service and the adapter
                // on one playlist object.
                audioActivity.playlist = playlist;
                audioActivity.audioService.refreshPlaylist();
                audioActivity.audioService.setAutoResume(false);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) audioActivity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Cleared after the first play, so a reconnect doesn't start track 0 again.
            if (audioActivity.needsInitialSelection) {
                audioActivity.playTrackAt(0);
                audioActivity.needsInitialSelection = false;
            }
        }
        audioActivity.updateShuffleIndicator(audioActivity.getShuffleMode());
        audioActivity.updateRepeatIndicator(audioActivity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        audioActivity.serviceConnected = false;
    }

    final Audio63148 audioActivity;
}

package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound AudioService on the activity and reconciles the two playlists once the service
 * is reachable.
 */
final class AudioServiceConnection
        implements ServiceConnection {

    AudioServiceConnection(Audio63144 firstActivity) {
        audioActivity = firstActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
        // The binder must be a ServiceBinder whose service is an AudioService, or this cast
        // throws.
        audioActivity.audioService = (AudioService) ((ServiceBinder)
                paramIBinder).getService();
        audioActivity.serviceBound = true;
        audioActivity.updateSeekBar();
        Audio63144.access$3900();
        if (audioActivity.audioService.getPlayerState() == PlayerState.Paused) {
            Audio63144.access$6400(audioActivity);
        }
        if (audioActivity.playlist != null && audioActivity.audioService != null) {
            Playlist playlist = audioActivity.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by the activity's own.
            if (playlist == null || playlist.size() == 0) {
                audioActivity.audioService.setPlaylist(audioActivity.playlist);
                audioActivity.audioService.refreshPlaylist();
                audioActivity.audioService.setOwner(Audio63144.access$4600());
            } else if (audioActivity.playlist.isCompatibleWith(playlist)) {
                // For compatible playlists the activity adopts the service's instance, so the
                // activity, the service and the adapter share one list. Incompatible playlists
                // leave both sides untouched.
                audioActivity.playlist = playlist;
                audioActivity.audioService.refreshPlaylist();
                audioActivity.audioService.setOwner(Audio63144.access$4600());
                Audio63144.access$4600();
                TrackListAdapter trackListAdapter = (TrackListAdapter) audioActivity.getListAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(playlist);
                }
            }
            Audio63144.access$4600();
            if (audioActivity.listNeedsSync) {
                Audio63144.access$7200(audioActivity);
                Audio63144.access$7300(audioActivity);
            }
        }
        Audio63144.access$6700(audioActivity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
        // Only the flag is cleared; audioService still points at the old service object.
        audioActivity.serviceBound = false;
    }

    final Audio63144 audioActivity;
}

/*
 * Connects the activity to the bound playback service and then reconciles playlists. It stores the
 * service, refreshes the seek bar and, when the service is paused, calls blinkCurrentTime. An
 * empty service playlist is replaced by the activity's. A matching one is adopted by the activity
 * and its list adapter. On disconnect, only the bound flag is cleared.
 */
package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class AudioServiceConnection2 implements ServiceConnection {
    final Audio63153 activity;

    AudioServiceConnection2(Audio63153 audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        if (this.activity.audioService.getState() == PlaybackState.Paused) {
            Audio63153.blinkCurrentTime(this.activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // A null playlist and one of size 0 are treated alike: the service takes the
            // activity's playlist, refreshes it and has auto-resume turned off.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setAutoResume(false);
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                // A matching non-empty service playlist replaces the activity's own, and the
                // adapter is pointed at it as well, so both refer to one object. A different
                // non-empty playlist leaves both sides unchanged.
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setAutoResume(false);
                ListAdapter adapter = this.activity.getListAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                }
            }
            // The initial selection runs only after the playlists are reconciled, and its flag is
            // then cleared so a later reconnect does not select the first track again.
            if (this.activity.needsInitialSelection) {
                Audio63153.playFirstTrack(this.activity);
                Audio63153.clearInitialSelection(this.activity);
            }
        }
        Audio63153.updateIndicators(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.activity.serviceBound = false;
    }
}

package com.obleno.aghani;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * On binding, takes the player service and reconciles its playlist with the activity's.
 */
final class AudioServiceConnection2 implements ServiceConnection {
    final AudioPlayerActivity activity;

    AudioServiceConnection2(AudioPlayerActivity audioActivity) {
        this.activity = audioActivity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.service = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.onServiceReady();
        AudioPlayerActivity.refreshView();
        // A paused service brings back the paused UI.
        if (this.activity.service.getState() == PlaybackState.Paused) {
            AudioPlayerActivity.resumeUi(this.activity);
        }
        if (!(this.activity.playlist == null || this.activity.service == null)) {
            Playlist servicePlaylist = this.activity.service.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.service.setPlaylist(this.activity.playlist);
                this.activity.service.preparePlaylist();
                this.activity.service.setPlaybackItem(AudioPlayerActivity.getPlaybackItem());
            } else if (this.activity.playlist.matches(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.service.preparePlaylist();
                this.activity.service.setPlaybackItem(AudioPlayerActivity.getPlaybackItem());
                AudioPlayerActivity.getPlaybackItem();
                ListAdapter adapter = this.activity.getListAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                }
            }
            AudioPlayerActivity.getPlaybackItem();
            // Playback and selection are restored only when the activity asked to resume on
            // connect.
            if (this.activity.resumeOnConnect) {
                AudioPlayerActivity.restorePlayback(this.activity);
                AudioPlayerActivity.restoreSelection(this.activity);
            }
        }
        // Runs even without a playlist, so the controls reflect the service state.
        AudioPlayerActivity.updatePlaybackUi(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; the service reference stays set.
        this.activity.serviceBound = false;
    }
}

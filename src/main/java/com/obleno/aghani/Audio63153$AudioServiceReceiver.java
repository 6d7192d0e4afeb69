/*
 * Turns the audio service's broadcasts into updates of the activity's play and pause buttons,
 * seekbar, time views and status text. A broadcast is dropped unless the activity's playlist is
 * the one the service is playing, so playback from another playlist never changes this screen. The
 * receiver reads and writes the activity's package-private fields directly and calls its static
 * helpers.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63153$AudioServiceReceiver
        extends BroadcastReceiver {

    final Audio63153 activity;

    public Audio63153$AudioServiceReceiver(Audio63153 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Take action if the activity's playlist is the one being played.
        if (activity.isPlayingPlaylist()) {
            if ("com.obleno.aghani.broadcast.STATE_CHANGED".equals(action)) {

                // Take action depending on the playback state.
                String stateName = intent.getStringExtra("com.obleno.aghani.extra.STATE");
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws on a null or unknown name.
                final PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        // updateSeekBar reloads the duration and position from the service and,
                        // while playing, posts the next progress refresh. showCurrentTime then
                        // stops the paused-state blinker.
                        activity.updateSeekBar();
                        Audio63153.showPlayPause(activity, true);
                        Audio63153.showCurrentTime(activity);
                        break;
                    case Preparing:
                        // Show the current track name.
                        if (activity.audioService != null) {
                            // A new track is being prepared, so the title is taken straight from
                            // the service.
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        // Reset and update the seekbar.
                        Audio63153.showPlayPause(activity, true);
                        Audio63153.showCurrentTime(activity);
                        if (activity.seekBar != null) {
                            // Progress and time restart at zero until a later Playing state or
                            // POSITION_CHANGED broadcast moves them.
                            activity.seekBar.setProgress(0);
                        }
                        Audio63153.showTimeCurrent(activity, "0:00");
                        break;
                    case Paused:
                        Audio63153.showPlayPause(activity, false);
                        // The Play button comes back, and the blinker starts flashing the current
                        // time while the track is paused.
                        Audio63153.blinkCurrentTime(activity);
                        break;
                    case Stopped:
                        // Clear and reset the seekbar.
                        Audio63153.resetSeekBar(activity);

                        // Show the Play button.
                        Audio63153.showPlayPause(activity, false);
                        Audio63153.showCurrentTime(activity);

                        // Clear the status text unless it shows that there is no track.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the list.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.obleno.aghani.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // Position the seek bar at the current position.
                    int seekPosition = intent.getIntExtra("com.obleno.aghani.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    Audio63153.showTimeCurrent(activity, Audio63153.formatTime(seekPosition));
                }
            } else if ("com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("com.obleno.aghani.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track message. A real text is blanked only
                // while the service is Stopped and the screen is not showing the no-track message.
                // Example: the service is Stopped with status "Song A" and the text "Song B"
                // arrives, so the title becomes empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (activity.audioService != null
                            && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.obleno.aghani.broadcast.TRACK_CHANGED".equals(action)) {

                // Track changes are ignored.
            } else if ("com.obleno.aghani.broadcast.ERROR".equals(action)) {
                // Display the error message.
                String errorMessage =
                    intent.getStringExtra("com.obleno.aghani.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}

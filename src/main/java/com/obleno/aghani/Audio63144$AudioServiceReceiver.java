/*
 * Mirrors the audio service's broadcasts in the Audio63144 screen. State changes update the seek
 * bar, play/pause buttons, elapsed time and list rows, and position changes move the bar and time.
 * Now-playing text and errors reach the title through setTrackTitle. Broadcasts are ignored unless
 * the activity's playlist is the one the service holds.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63144$AudioServiceReceiver extends BroadcastReceiver {

    final Audio63144 activity;

    public Audio63144$AudioServiceReceiver(Audio63144 audio) {
        activity = audio;
    }

      @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is tested before the action, so nothing changes while the service or playlist is
        // null or the service holds another playlist; isPlayingThisPlaylist returns false in all
        // three cases.
        if (!activity.isPlayingThisPlaylist())
            return;
        if ("com.obleno.aghani.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.obleno.aghani.extra.STATE");
            // valueOf throws IllegalArgumentException for a name that matches no PlaybackState
            // constant, and NullPointerException when the extra is missing.
            PlaybackState playbackState = PlaybackState.valueOf(stateString);
            switch (playbackState) {
                case Stopped: {
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.showCurrentTime();
                    // A stop blanks the title unless it already shows the no-track text or
                    // statusText is null.
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                }
                case Preparing: {
                    // Preparing is shown like playing: the title is taken from the service, and
                    // the bar and time restart at zero for the new track.
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.showCurrentTime();
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                     break;
                }
                case Playing: {
                    // updateSeekBar re-reads duration and position and, while the service plays,
                    // posts seekBarUpdater for one second later.
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.showCurrentTime();
                    break;
                }
                case Paused: {
                    activity.updatePlayPauseButtons(false);
                    // Pause keeps the last time on screen but makes it blink until showCurrentTime
                    // stops it.
                    activity.blinkCurrentTime();
                    break;
                }
                default:
                    break;
            }
           // Runs for every STATE_CHANGED, whatever the state, so the rows are rebuilt against the
           // new state.
           BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        } else if ("com.obleno.aghani.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
                // A missing extra reads as 0. The value feeds both the bar and the time text, so
                // it is in the same unit as the max set from getDuration.
                int position = intent.getIntExtra("com.obleno.aghani.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(TimeFormatter.format(position));
            }
        } else if ("com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.obleno.aghani.extra.NOW_PLAYING_TEXT");
            // Non-empty text is shown, except that a stopped service with a title other than the
            // no-track text gets a blank title, as the Stopped case does. Empty or missing text
            // becomes the no-track string.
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
        } else if ("com.obleno.aghani.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.obleno.aghani.extra.ERROR_MESSAGE");
            // A missing message leaves the title as it was.
            if (errorMessage != null) {
                activity.setTrackTitle(errorMessage);
            }
        }
    }

}

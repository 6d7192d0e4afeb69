/*
 * Turns player-service broadcasts into updates of the owning activity's controls: track title,
 * play and pause buttons, seek bar, elapsed time and the blinking elapsed-time label. Every
 * broadcast is dropped unless the activity's playlist is the one the service currently holds, so
 * playback of another playlist leaves this screen alone. A state change arrives as an enum name in
 * an extra, drives per-state view updates and then redraws the list rows. Position, now-playing
 * text and error broadcasts each update a single view. The activity registers this receiver in
 * onStart and unregisters it in onStop.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63148$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63148 activity;
    
    public Audio63148$AudioServiceReceiver(Audio63148 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked before the action is looked at, so no branch below runs while the service holds
        // a different playlist or no service is bound.
        if (activity.isPlaylistPlaying()) {
	    if ("com.obleno.aghani.broadcast.STATE_CHANGED".equals(action)) {
		String stateName = intent.getStringExtra("com.obleno.aghani.extra.STATE");
		// A missing extra or a name that matches no PlaybackState constant makes valueOf throw,
		// and the exception leaves onReceive.
		PlaybackState state = PlaybackState.valueOf(stateName);
		switch (state) {
		  // A new track is starting: show its title, show the pause button, stop the blink and
		  // reset progress to 0:00 before any position broadcast arrives.
		  case Preparing:
                        if (activity.audioService != null) {
            		    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
            		// updatePlayPauseButtons shows pause only if isPlaylistPlaying also holds,
            		// which the check above has already confirmed.
            		activity.updatePlayPauseButtons(true);
                        if (activity.currentTimeBlinker != null && activity.timeCurrentView != null) {
	                    // Stopping the blinker alone could leave the label hidden mid-blink, so it
	                    // is made visible explicitly.
	                    activity.currentTimeBlinker.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
			}
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
            	      break;
		  case Playing:
                    // updateSeekBar reads duration and position from the service and, while
                    // playing, schedules the once-a-second progress update.
                    activity.updateSeekBar();
                activity.updatePlayPauseButtons(true);
            	      if (activity.currentTimeBlinker != null && activity.timeCurrentView != null) {
                        activity.currentTimeBlinker.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
		    }
                	break;
                  // While paused the elapsed-time label flashes instead of advancing.
                  case Paused:
            		activity.updatePlayPauseButtons(false);
            		if (activity.currentTimeBlinker != null) {
                            activity.currentTimeBlinker.start();
            		}
            	      break;
		  case Stopped:
                    // onStop nulls seekBar, so it may need to be found again before it can be
                    // reset.
                    if (activity.seekBar == null) {
			    activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		    }
		    if (activity.seekBar != null) {
		        activity.seekBar.setProgress(0);
		    }
                    activity.setCurrentTime("0:00");
            		activity.updatePlayPauseButtons(false);
            		if (activity.currentTimeBlinker != null && activity.timeCurrentView != null) {
                        activity.currentTimeBlinker.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
            		// The title is blanked unless it currently shows the no-track text. A stopped
            		// player therefore leaves an empty title, while the no-track message stays
            		// visible.
            		if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
            		}
            	      break;
		  default:
        	      break;
            	}
	      // Runs after every state broadcast, including states that match no case above.
	      BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	      if (adapter != null) {
		      adapter.notifyDataSetChanged();
	      }
            } else if ("com.obleno.aghani.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateSeekBar sets from the service's duration; a missing extra gives 0,
                    // shown as 0:00.
                    int seekPosition = intent.getIntExtra("com.obleno.aghani.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obleno.aghani.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else {
                    // For a stopped player the incoming text is dropped unless the title shows the
                    // no-track string. For example, with the title "Song A" and incoming "Song B",
                    // the title becomes "".
                    if (activity.audioService != null && 
                                activity.audioService.getState() == PlaybackState.Stopped) {
                        if (activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                activity.setTrackTitle(text);
            } else if ("com.obleno.aghani.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obleno.aghani.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String message = intent.getStringExtra("com.obleno.aghani.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

}

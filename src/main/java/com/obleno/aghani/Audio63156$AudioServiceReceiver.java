/*
 * Turns playback-service broadcasts into updates on the Audio63156 it was built with, and ignores
 * all of them unless isServicePlayingPlaylist says the service holds that activity's playlist. A
 * state change sets the title, play/pause buttons, seek bar and time display for that state, then
 * redraws the list. A position change moves the seek bar and current time. A now-playing text
 * change and an error message both end in setTrackTitle. Audio63156 registers it in onStart and
 * unregisters it in onStop.
 */
package com.obleno.aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63156$AudioServiceReceiver
extends BroadcastReceiver
{
    final Audio63156 activity;

    public Audio63156$AudioServiceReceiver(Audio63156 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // This check comes before any action is matched, so a service playing some other playlist
        // can't change this screen's title, buttons or seek bar.
        if (!activity.isServicePlayingPlaylist()) {
            return;
        }
        if ("com.obleno.aghani.broadcast.STATE_CHANGED".equals(action))
        {
            String state = intent.getStringExtra("com.obleno.aghani.extra.STATE");
            // valueOf throws if the STATE extra is missing or names no PlaybackState constant, so
            // the sender must always include a valid name.
            PlaybackState playerState = PlaybackState.valueOf(state);
            switch (playerState)
            {
            case Preparing:
                if (activity.audioService != null)
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                activity.updatePlayPauseButtons(true);
                activity.showCurrentTime();
                if (activity.seekBar != null)
                    activity.seekBar.setProgress(0);
                activity.setCurrentTime("0:00");
                break;
            case Stopped:
                activity.resetProgress();
                activity.updatePlayPauseButtons(false);
                activity.showCurrentTime();
                // statusText mirrors the last setTrackTitle call, so the title is blanked only
                // when it isn't already the no_track string.
                if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track))))
                    activity.setTrackTitle("");
                break;
            case Playing:
                activity.refreshSeekBar();
                activity.updatePlayPauseButtons(true);
                activity.showCurrentTime();
                break;
            case Paused:
                activity.updatePlayPauseButtons(false);
                activity.blinkCurrentTime();
                break;
            default:
                break;
            }
            // The list is redrawn after every state change, whichever case ran, so its rows
            // reflect the new playback state.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else if ("com.obleno.aghani.broadcast.POSITION_CHANGED".equals(action))
        {
            if (activity.seekBar != null)
            {
                // A missing SEEK_POSITION extra reads as 0, which moves the seek bar to its start.
                int position = intent.getIntExtra("com.obleno.aghani.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(TimeFormatter.format(position));
            }
        }
        else if ("com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            String text = intent.getStringExtra("com.obleno.aghani.extra.NOW_PLAYING_TEXT");
            // A non-empty text is blanked when the service is stopped and the title isn't already
            // no_track, as in the Stopped case above. A null or empty text becomes the no_track
            // string.
            if ((text != null) && (text.length() != 0))
            {
                if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped) && (activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track))))
                    text = "";
            }
            else
            {
                text = activity.getString(R.string.no_track);
            }
            activity.setTrackTitle(text);
        }
        else if ("com.obleno.aghani.broadcast.ERROR".equals(action))
        {
            String errorMessage = intent.getStringExtra("com.obleno.aghani.extra.ERROR_MESSAGE");
            // An error broadcast without a message leaves the current title in place.
            if (errorMessage != null)
            {
                activity.setTrackTitle(errorMessage);
            }
        }
    }
}

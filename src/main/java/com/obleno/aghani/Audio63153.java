package com.obleno.aghani;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Shows the tracks of one playlist and drives the shared AudioService for it. The service may be
 * playing some other playlist. Controls act on the service only while isPlayingPlaylist() holds;
 * otherwise they move this playlist's own cursor or are ignored.
 */
public class Audio63153
    extends SherlockListActivity
    implements View.OnClickListener {

    /**
     * This also prefixes the playlist file name, giving "Audio63153_playlist.json". If it changes,
     * a playlist saved under the old name is no longer asked for.
     */
    private static final String LOG_TAG = "Audio63153";

    private static boolean enabled = true;

    /**
     * This is shared by every instance. onCreate asks it whether the home button should act as Up.
     */
    private static UpNavigationChecker upNavigation = new UpNavigationChecker();

    /** The name of the playlist file. */
    private static final String PLAYLIST_FILENAME =
            LOG_TAG + "_playlist.json";

    /** The number of milliseconds to wait before updating the seekbar's position. */
    static final int PROGRESS_UPDATE_INTERVAL = 1000;

    /** The number of milliseconds that makes the playlist stale. */
    private static final long STALE_PLAYLIST_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    /** The ID of the dialog that shows the no data connection notice. */
    private static final int DATA_CONNECTION_DIALOG_ID = 0;

    /** The ID of the dialog that displays track information. */
    static final int TRACK_INFO_DIALOG_ID = 2;

    /** The ID of the dialog shown while track information is being retrieved. */
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    // UI elements
    /** The theme ID to use. */
    int themeId = -1;

    /** Where the screen takes its audio from. */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /** The seekbar that displays the current play position. */
    SeekBar seekBar;

    /** The TextView that shows the track's current position. */
    TextView timeCurrent;

    /** The TextView that shows the track's total length. */
    private TextView timeTotal;

    /** The TextView that displays the status and track title. */
    private TextView trackTitle;

    /** The ImageView that displays the background image. */
    private ImageView backgroundImage;

    /** The button for playing tracks. */
    private ImageButton playButton;

    /** The button for pausing tracks. */
    private ImageButton pauseButton;

    /** The status and track title text. */
    String statusText;

    /** The Toast for displaying messages. */
    private Toast toast = null;

    // Service elements
    /** The AudioService. */
    AudioService audioService;

    /** Whether the AudioCacheService is bound or a bind is pending. */
    boolean cacheServiceBound;

    /** The audio cache service. */
    AudioCacheService audioCacheService;

    /** Whether the player is currently bound to the AudioService. */
    boolean serviceBound = false;

    /** Whether we have requested binding with the service. */
    private boolean bindingRequested = false;

    // Context menu group IDs
    /** The menu group ID for setting the ringtone. */
    private static final int VIEW_SET_RINGTONE_ID = 1;

    /** The menu group ID for setting the notification sound. */
    private static final int VIEW_SET_NOTIFICATION_SOUND_ID = 2;

    /** The menu group ID for setting the alarm sound. */
    private static final int VIEW_SET_ALARM_SOUND_ID = 3;

    /** The menu group ID for sharing a track. */
    private static final int VIEW_SHARE_TRACK_ID = 4;

    /** The menu group ID for showing track information. */
    private static final int VIEW_TRACK_INFO_ID = 6;

    /** The menu group ID for downloading and playing a track. */
    private static final int DOWNLOAD_AND_PLAY_TRACK_ID = 11;

    /** The menu group ID for downloading a track. */
    private static final int DOWNLOAD_TRACK_ID = 12;

    /** The menu group ID for cancelling a download. */
    private static final int CANCEL_DOWNLOAD_ID = 13;

    /** The menu group ID for playing a track. */
    private static final int PLAY_TRACK_ID = 14;

    /** The second menu group ID that also plays a track. */
    private static final int PLAY_CACHED_TRACK_ID = 15;

    /** The menu group ID for pausing the current track. */
    private static final int PAUSE_TRACK_ID = 16;

    /** The menu group ID for stopping the current track. */
    private static final int STOP_TRACK_ID = 17;

    /** The menu group ID for resetting a track. */
    private static final int RESET_TRACK_ID = 18;

    /** The menu group ID for deleting a cached track. */
    private static final int DELETE_TRACK_ID = 19;

    // Playlist
    /** The playlist item whose track info is being retrieved. */
    AudioItem pendingItem;

    /** The Track Info loader. */
    TrackInfoTask trackInfoTask;

    /** Whether the playlist is expandable. */
    private boolean playlistExpandable;

    /** Whether the first track should be played once the playlist is shown. */
    boolean needsInitialSelection;

    /** Whether the activity is stopping because of a configuration change. */
    private boolean retainingConfig;

    /** The list state (scroll position, etc.). */
    private Parcelable listState;

    /** The offset added to list positions to get playlist indices. */
    private int listOffset;

    /** The custom Playlist instance. */
    Playlist playlist;

    /** The playlist loading task. */
    PlaylistLoadTask playlistLoadTask;

    /** The cache refresh task. */
    private LegacyCacheRefreshTask cacheRefreshTask;

    /** The currently visible track info View. */
    private View trackInfoView;

    // Track Info
    /** Whether the Track Info dialog is being shown. */
    boolean showingTrackInfo;

    /** The Track Info scroll position. */
    int trackInfoScrollY;

    /** The Track Info title. */
    String trackInfoTitle;

    /** The Track Info album. */
    String trackInfoAlbum;

    /** The Track Info artist. */
    String trackInfoArtist;

    /** The Track Info year. */
    String trackInfoYear;

    /** The Track Info Shoutcast information. */
    String trackInfoShoutcast;

    /** The Track Info description. */
    String trackInfoDescription;

    // Menu items
    /** Whether to show the set ringtone menu. */
    private boolean ringtoneMenuEnabled = true;

    /** Whether to show the set notification sound menu. */
    private boolean notificationMenuEnabled = true;

    /** Whether to show the set alarm sound menu. */
    private boolean alarmMenuEnabled = true;

    /** Whether to show the share track context menu. */
    private boolean shareMenuEnabled = true;

    /** Whether to show the Share Track share action. */
    private boolean shareActionEnabled = true;

    /** Whether the next blink shows the current time while paused. */
    boolean showTimeOnNextBlink = false;

    /** The main application handler. */
    private final Handler handler = new Handler();

    /** The Activity menu item for Refresh. */
    private MenuItem refreshMenuItem;

    // Activity state
    /** Whether the Refresh action is shown. */
    private boolean needRefreshAction;

    /** Whether to show the refresh progress once the Refresh action is ready. */
    private boolean progressPending;

    /** The current rotation of the display relative to its natural orientation. */
    private int displayRotationValue = -1;

    /** The connection to the AudioService. */
    private ServiceConnection playerConnection = new AudioServiceConnection2(this);

    /** The connection to the AudioCacheService. */
    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);

    /** The progress ticker. */
    ProgressUpdater2 currentTimeBlinker = new ProgressUpdater2(new BlinkRunnable2(this));

    /** Refreshes the seekbar while a track plays. */
    Runnable progressRunnable = new ProgressUpdateRunnable2(this);

    /** The activity AudioServiceReceiver. */
    private Audio63153$AudioServiceReceiver audioServiceReceiver;

    /** The activity SetRingtoneReceiver. */
    private Audio63153$SetRingtoneReceiver setRingtoneReceiver;

    /** The activity PlaylistManagerReceiver. */
    private Audio63153$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Formats a time for display.
     *
     * @param time the time to format.
     *
     * @return the formatted time.
     */
    static String formatTime(final int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Builds a description of a track.
     *
     * @param track the track to describe.
     *
     * @return a description of the track.
     */
    private String buildTrackLabel(final AudioItem track) {
        // Example: title "Song", artist "Band", no album and year "1990" give "Song (Band, 1990)".
        // With no artist, album or year the label is just "Song". A stream also gets its URI after
        // a space. A track with no title falls back to its URI alone, and a null track leaves the
        // text empty. Every result is wrapped in the listening_to string.
        final StringBuilder sb = new StringBuilder();
        if (track != null) {
            final String title = track.getTitle();
            if (title != null && title.length() > 0) {
                final String artist = track.getArtist();
                final String album = track.getAlbum();
                final String year = track.getYear();
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                sb.append(title);
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        if (hasAlbum) {
                            sb.append(album);
                            if (hasYear) {
                                sb.append(", ").append(year);
                            }
                        } else {
                            if (hasYear) {
                                sb.append(year);
                            }
                        }
                    }
                    sb.append(")");
                }
                // The stream URI is added even when a title exists, so the label carries the
                // stream's address.
                if (track.isLinkShareable()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(track.getUri());
                }
            } else {
                final String uri = track.getUri();
                if (uri != null && uri.length() > 0) {
                    sb.append(track.getUri());
                }
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Sets the specified track as the ringtone, system notification sound,
     * or system alarm sound.
     *
     * @param index the index of the item to set as the ringtone.
     *
     * @param ringtoneType the type of sound to set.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        // The checks run in this order: external storage mounted, playlist present, index valid,
        // item not a live stream, and telephony present (ringtone type only). Each failure shows a
        // long Toast and does nothing else. SetRingtoneService starts only when every check
        // passes, and it gets the item, the playlist's audio folder and the type.
        final String ringtoneTypeName;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Intent to start the set ringtone service
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obleno.aghani.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obleno.aghani.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.obleno.aghani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // Start the service
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // This error path also needs one of the three RingtoneManager types, because
            // getRingtoneTypeName throws for any other.
            ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the playlist from persistent storage.
     *
     * @param maxStaleness the maximum age, in milliseconds, of a saved playlist that may be loaded.
     */
    private void loadPlaylist(final long maxStaleness) {
        // The outcome is handled by PlaylistManagerReceiver: PLAYLIST_LOADED installs the playlist
        // and PLAYLIST_NOT_LOADED starts an expansion. onCreate passes 0 while track info is
        // pending or shown and one day otherwise. onRestart always passes one day.
        final Intent intent = new Intent("com.obleno.aghani.Audio63153.PlaylistManager.action.LOAD",
                null, this, Audio63153_PlaylistManager.class);
        intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obleno.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleness);
        startService(intent);
    }

    /**
     * Updates the list adapter when a playlist change occurs.
     *
     * @param listView the ListView whose list adapter is to be updated.
     */
    private void updateListAdapter(final ListView listView) {
        // The first call creates the adapter. Later calls only swap the playlist into the existing
        // adapter.
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio63153));
            } else {
                final PlaylistAdapter adapter =
                        (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                final int listTop = preferences.getInt("listTop", 0);
                // listIndex and listTop default to 0, the top of the list, until
                // saveListPosition has stored them.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Track 0 is auto-played at most once per needsInitialSelection request. It plays only
            // if the service is idle, or is stopped with a different playlist. A service already
            // prepared on this same playlist keeps its position.
            if (needsInitialSelection && playlist != null && audioService != null) {
                final boolean keepPosition =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle()
                        || (audioService.isStopped() && !keepPosition)) {
                    playTrack(0);
                }
                needsInitialSelection = false;
            }
        }
    }

    /**
     * Shows the playlist in the given list.
     *
     * @param audio the activity.
     *
     * @param listView the ListView whose list adapter is to be updated.
     */
    static void showPlaylist(final Audio63153 audio, final ListView listView) {
        audio.updateListAdapter(listView);
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param shuffleMode the current shuffle mode.
     */
    private void updateShuffleIndicator(final PlayOrder shuffleMode) {
        final ImageView indicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Only SHUFFLE lights the indicator. SEQUENTIAL and any other order show it off.
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode for the playlist.
     *
     * @param mode the new shuffle mode.
     *
     * @param toast the message to display in a Toast.
     */
    private void setShuffleMode(final PlayOrder mode, final String toast) {

        // Update the playlists
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different Playlist object. It gets the same order, but is
        // shuffled itself only when there is no local playlist or when its order differs from the
        // local one after the shuffle above.
        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                if (playlist == null
                        || !playingPlaylist.hasSameOrder(playlist)) {
                    playingPlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Save the shuffle mode
        final SharedPreferences playerPreferences =
                getSharedPreferences("com.obleno.aghani.AudioActivity", MODE_PRIVATE);
        if (playerPreferences != null) {
            final SharedPreferences.Editor preferenceEditor = playerPreferences.edit();
            if (preferenceEditor != null) {
                // The value is stored by enum name and read back with PlayOrder.valueOf, so
                // renaming a constant breaks values saved earlier. commit() writes synchronously
                // on this thread.
                preferenceEditor.putString("PLAYLIST_MODE", mode.name());
                preferenceEditor.commit();
            }
        }

        // Display a message
        if (toast != null
                && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Updates the repeat indicator.
     *
     * @param repeatMode the new repeat mode.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode)  {
        final ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // Each of the three modes that onClick cycles through has its own icon. Any other
            // value shows repeat off.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode for the playlist and saves the setting.
     *
     * @param mode the new repeat mode.
     *
     * @param toast the message to display in a Toast.
     */
    private void setRepeatMode(final RepeatMode mode, final String toast) {
        // Repeat mode goes to the service itself and to the local playlist. Unlike shuffle, the
        // service's playlist is not compared or touched.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        // Save the repeat mode
        final SharedPreferences playerPreferences = getSharedPreferences(
                "com.obleno.aghani.AudioActivity", MODE_PRIVATE);
        if (playerPreferences != null) {
            final SharedPreferences.Editor preferenceEditor = playerPreferences.edit();
            if (preferenceEditor != null) {
                // The value is stored by enum name and parsed back with RepeatMode.valueOf in
                // getRepeatMode, so renaming a constant breaks values saved earlier.
                preferenceEditor.putString("REPEAT_MODE", mode.name());
                preferenceEditor.commit();
            }
        }

        // Display a message
        if (toast != null
                && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Displays a message in a Toast.
     *
     * @param message the message to display.
     */
    private void showToast(final String message) {
        // One Toast is reused, so a new message replaces the one on screen instead of queuing
        // behind it. Null or empty messages are ignored; the menu actions pass null to change a
        // mode without a message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows either the Play or the Pause button.
     *
     * @param playing whether a track is playing.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing and while the service is playing this activity's
        // playlist. In every other case Play shows. Exactly one of the two is visible.
        final boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the given track has been cached.
     *
     * @param audio the activity.
     *
     * @param uri the track URI.
     *
     * @return whether the cached file exists.
     */
    static boolean isTrackCached(final Audio63153 audio, final String uri) {
        // This is false when the cache service is not bound or the URI is empty. Otherwise it
        // checks for the cache file on disk.
        return audio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(audio.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Plays the track at the specified index.
     *
     * @param index the index of the track to play.
     */
    private void playTrack(final int index) {
        // The index is set on the playlist before the playlist goes to the service, and it is also
        // sent as TRACK_INDEX in the play intent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Nothing happens when the adapter has no item at this index or the service is not bound
        // yet.
        if (getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.obleno.aghani.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar look it up again and set
            // the now playing text. updateSeekBar sets that text only while this field is null.
            trackTitle = null;
            // The play intent also serves for binding. bindingRequested stops onStart from binding
            // a second time while this request is outstanding.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the AudioService, keeping the
     * current track selected.
     *
     * @param audio the activity.
     *
     * @param newPlaylist the loaded playlist.
     */
    static void syncPlaylist(final Audio63153 audio, final Playlist newPlaylist) {
        // This hands a reloaded playlist to the service while keeping the playing track selected.
        // If the service's playlist equals this activity's, its index is used as is. If the
        // service holds an unrelated playlist, the method returns and that playlist keeps playing.
        // Otherwise the current index is kept when it still points at the service's current item.
        // If not, the item is looked up in the new playlist, first by item and then by URI. An
        // index of -1 or out of range leaves the new playlist's index unchanged. Nothing happens
        // without a service or a new playlist.
        if (audio.audioService != null && newPlaylist != null) {
            final Playlist playingPlaylist = audio.audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.syncState();
                if (!playingPlaylist.isEqualTo(audio.playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(playingPlaylist.getItem(trackIndex),
                            audio.audioService.getCurrentItem())) {
                        final AudioItem item = audio.audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so its rows show what
                // the service reports.
                newPlaylist.setPlayerState(audio.audioService.getState());
            }
            // This is also reached when the service had no playlist; the service then simply
            // receives the new one.
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.refreshPlaylist();
        }
    }

    /**
     * Shows either the Play or the Pause button.
     *
     * @param audio the activity.
     *
     * @param playing whether a track is playing.
     */
    static void showPlayPause(final Audio63153 audio, final boolean playing) {
        audio.updatePlayPauseButtons(playing);
    }

    /**
     * Updates the total time view.
     *
     * @param timeTotal the time to display.
     */
    private void setTimeTotal(final String timeTotal) {
        // The view is looked up once and cached. If it is missing, the call does nothing.
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(timeTotal);
        }
    }

    /**
     * Returns the name for the specified ringtone type.
     *
     * @param ringtoneType a RingtoneManager ringtone type.
     *
     * @return the name for the specified ringtone type.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        // Any type other than RINGTONE, NOTIFICATION or ALARM throws IllegalArgumentException.
        final String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName =
                    getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Updates the current time view.
     *
     * @param timeCurrent the time to display.
     */
    private void setTimeCurrent(final String timeCurrent) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(timeCurrent);
        }
    }

    /**
     * Clears the item whose track info is being retrieved.
     *
     * @param audio the activity.
     *
     * @return null.
     */
    static AudioItem clearPendingItem(final Audio63153 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Updates the status text view.
     *
     * @param statusText the status text to display in the text view.
     */
    final void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        // statusText is kept even when the view is missing, so onSaveInstanceState can save it and
        // onCreate can reapply it.
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(statusText);
        }
    }

    /**
     * Resets the Track Info scroll position.
     *
     * @param audio the activity.
     *
     * @return 0.
     */
    static int resetTrackInfoScroll(final Audio63153 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Starts the playlist expansion process.
     */
    final void expandPlaylist() {

        // The playlist is built without tracks and passed to the manager through a static setter.
        // The track files, titles, descriptions and types go as resource IDs for the manager to
        // read. The manager is asked to save after expanding. The path and settings match the
        // direct build in onCreate.
        final Intent intent = new Intent(
                "com.obleno.aghani.Audio63153.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio63153_PlaylistManager.class);

        // Create the playlist.
        final PlayOrder playlistMode = getShuffleMode();
        final RepeatMode repeatMode = getRepeatMode();
        final Playlist playlist = new PlaylistBuilder(this)
                .setPlaylistId("Audio63153/playlist_469571_503402_63153")
                .setExpansionMode(ExpansionMode.AUTOMATIC)
                .setPlayOrder(playlistMode)
                .setRepeatMode(repeatMode)
                .setOwnerClassName(getClass().getName())
                .build();

        // If the build returns null, a Toast is shown and the list is redrawn from the current
        // playlist, which may itself be null.
        if (playlist != null) {
            Audio63153_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63153_track_files);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63153_track_titles);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63153_track_descriptions);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63153_track_types);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The refresh spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Clears the Track Info loader.
     *
     * @param audio the activity.
     *
     * @return null.
     */
    static TrackInfoTask clearTrackInfoTask(final Audio63153 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Returns the repeat mode.
     *
     * @return the repeat mode.
     */
    final RepeatMode getRepeatMode() {
        // The stored name wins, with OFF as the default when none is saved. valueOf throws
        // IllegalArgumentException for a name that is not a RepeatMode constant. The playlist,
        // service and OFF fallbacks below apply only when no preferences object is returned.
        RepeatMode repeatMode = null;
        final SharedPreferences preferences =
                getSharedPreferences("com.obleno.aghani.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the playlist mode.
     *
     * @return the playlist mode.
     */
    final PlayOrder getShuffleMode() {
        // Same rule as getRepeatMode, read from PLAYLIST_MODE with SEQUENTIAL as the default.
        PlayOrder shuffleMode = null;
        final SharedPreferences preferences =
                getSharedPreferences("com.obleno.aghani.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = PlayOrder.valueOf(preferences.getString(
                    "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlayOrder();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position and the playlist state.
     */
    private void saveListPosition() {

        // Save the list position and selected item
        final int listIndex = getListView().getFirstVisiblePosition();
        // listTop is the first visible row's pixel offset from the list top, or 0 when the list
        // has no rows. Paired with listIndex, it lets setSelectionFromTop restore the exact
        // scroll. Example: row 5 scrolled up by 20 px saves listIndex 5 and listTop -20.
        final View firstViewItem = getListView().getChildAt(0);
        final int listTop = (firstViewItem == null ? 0 : firstViewItem.getTop());

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putInt("listIndex", listIndex);
                preferenceEditor.putInt("listTop", listTop);
                if (playlist != null) {
                    // playerState and currentTrack are written only when a playlist exists;
                    // otherwise their earlier values stay.
                    preferenceEditor.putString("playerState", playlist.getPlayerState().name());
                    preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                preferenceEditor.commit();
            }
        }
    }

    /**
     * Updates the current time view.
     *
     * @param audio the activity.
     *
     * @param time the time to display.
     */
    static void showTimeCurrent(final Audio63153 audio, final String time) {
        audio.setTimeCurrent(time);
    }

    /**
     * Returns whether the AudioService is playing this activity's playlist.
     *
     * @return whether this activity's playlist is the one being played.
     */
    final boolean isPlayingPlaylist() {
        // This gates most controls and every AudioServiceReceiver broadcast. It is false while
        // unbound or before a playlist is loaded.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the progress ticker and shows the current time.
     *
     * @param audio the activity.
     */
    static void showCurrentTime(final Audio63153 audio) {
        // This needs both the blinker and the current time view. If timeCurrent was never
        // looked up, the ticker is left as it is.
        if (audio.currentTimeBlinker != null && audio.timeCurrent != null) {
            audio.currentTimeBlinker.stop();
            audio.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether the device can make phone calls.
     *
     * @return whether the device has telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as able to make calls; only PHONE_TYPE_NONE
        // gives false. A false result hides the ringtone menu item and makes setRingtone refuse
        // the ringtone type.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the intent for sharing what is playing.
     *
     * @return the share intent.
     */
    private Intent createShareIntent() {
        // The text comes from the first source that applies. First is the service's now playing
        // text, skipped when it equals no_track, plus the stream URI. Next is the label of this
        // playlist's current item. Last is listening_to with the app title. onCreateOptionsMenu
        // builds it once, so the share action keeps the text from that moment.
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
            final String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }
            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isLinkShareable()) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }
                shareText = shareText + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildTrackLabel(playlist.getCurrentItem());
        }
        final String shareContent = (shareText.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId))
                : shareText);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        return intent;
    }

    /**
     * Shows the refresh progress, or remembers to do so once the Refresh action is ready.
     */
    private void showRefreshProgress() {
        // The Refresh item exists only after onCreateOptionsMenu. Until then the request is held
        // in progressPending, which that method acts on and onSaveInstanceState keeps across
        // recreation.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Resets the seekbar and the current time.
     *
     * @param audio the activity.
     */
    static void resetSeekBar(final Audio63153 audio) {
        // The seekbar is looked up again when onStop has cleared the field.
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setTimeCurrent("0:00");
    }

    /**
     * Hides the refresh progress.
     */
    final void hideRefreshProgress() {
        // progressPending is cleared even without a menu item, so a later menu creation does not
        // show an old spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Updates the seekbar and the time views from the AudioService.
     */
    final void updateSeekBar() {
        // The seekbar is looked up on every call because onStop sets the field to null. While the
        // service is unbound or plays another playlist, the bar is only disabled and the times are
        // left as they were.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the bar and time show
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This schedules one refresh after PROGRESS_UPDATE_INTERVAL (1000 ms). It
                        // runs only while playing, so a paused or prepared track does not tick.
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call.
                seekBar.setOnSeekBarChangeListener(new LegacySeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the playlist to persistent storage.
     */
    final void savePlaylist() {
        // The playlist reaches the manager through its static setter before the start intent,
        // which carries only the file name. The playlist may be null here.
        final Intent intent = new Intent("com.obleno.aghani.Audio63153.PlaylistManager.action.SAVE",
                null, this, Audio63153_PlaylistManager.class);
        intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio63153_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the progress ticker while a track is paused.
     *
     * @param audio the activity.
     */
    static void blinkCurrentTime(final Audio63153 audio) {
        // This is called for the Paused state. showCurrentTime stops the ticker again for
        // the other states.
        if (audio.currentTimeBlinker != null) {
            audio.currentTimeBlinker.start();
        }
    }

    /**
     * Updates the shuffle and repeat indicators.
     *
     * @param audio the activity.
     */
    static void updateIndicators(final Audio63153 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Plays the first track.
     *
     * @param audio the activity.
     */
    static void playFirstTrack(final Audio63153 audio) {
        audio.playTrack(0);
    }

    /**
     * Clears the initial selection flag.
     *
     * @param audio the activity.
     *
     * @return false.
     */
    static boolean clearInitialSelection(final Audio63153 audio) {
        audio.needsInitialSelection = false;
        return false;
    }

    /**
     * Clears the playlist loading task.
     *
     * @param audio the activity.
     *
     * @return null.
     */
    static PlaylistLoadTask clearPlaylistLoadTask(final Audio63153 audio) {
        audio.playlistLoadTask = null;
        return null;
    }

    /**
     * Starts the pass that brings the playlist's cache states in line with playback.
     */
    final void refreshCacheState() {
        cacheRefreshTask = new LegacyCacheRefreshTask();
        cacheRefreshTask.owner = this;
        cacheRefreshTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the back button being pressed.
     */
    @Override
    public void onBackPressed() {

        AnalyticsLifecycle.onBackPressed(this);

        // Pass the event to the parent method
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player control buttons.
     *
     * @param vButton the button that was clicked
     */
    @Override
    public void onClick(final View vButton) {
        if (vButton != null) {
            final Intent intent;
            switch (vButton.getId()) {
                case R.id.play: // Play
                    // Play always hands this activity's playlist to the service first, which moves
                    // the service off any other playlist. The index is the playlist's current one,
                    // or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.obleno.aghani.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.obleno.aghani.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Analytics.trackEvent("Audio", "Play", "Audio63153");
                    }
                    break;
                case R.id.pause: // Pause
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop: // Stop
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev: // Previous
                    // While the service plays this playlist, Previous goes to the service.
                    // Otherwise only this playlist's cursor moves and the list is redrawn, with no
                    // playback.
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next: // Next
                    // This splits the same way as Previous; without the service, a manual advance
                    // moves only the local cursor.
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle_box: // Shuffle
                    final PlayOrder playOrder = getShuffleMode();
                    // Any order other than SEQUENTIAL toggles back to SEQUENTIAL.
                    if (playOrder == PlayOrder.SEQUENTIAL) {
                        setShuffleMode(PlayOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlayOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box: // Repeat
                    final RepeatMode repeatMode = getRepeatMode();
                    // This cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when an item is selected from the context menu.
     *
     * @param menuItem the item that was selected.
     *
     * @return whether the item has been processed.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        boolean itemSelected = false;

        // Item IDs are the list positions set in onCreateContextMenu, and listOffset turns them
        // back into playlist indices. Example: offset 2 and row 3 give playlist index 5. An ID of
        // -1 refers to no track and goes to the base class.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int index = listOffset + itemId;
            AudioItem track;
            switch (menuItem.getGroupId()) {
                case VIEW_SET_RINGTONE_ID:
                    // The enabled flags are checked again here. A disabled action is still
                    // reported as handled, so the base class never sees it.
                    if (ringtoneMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    itemSelected = true;
                    break;
                case VIEW_SET_NOTIFICATION_SOUND_ID:
                    if (notificationMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    itemSelected = true;
                    break;
                case VIEW_SET_ALARM_SOUND_ID:
                    if (alarmMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    itemSelected = true;
                    break;
                case VIEW_SHARE_TRACK_ID:
                    if (shareMenuEnabled) {
                        final Intent shareIntent;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        } else {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                final String trackLabel = buildTrackLabel(audioItem);
                                // This uses the same fallback as createShareIntent: the app title
                                // when the label is empty.
                                final String shareContent =
                                        (trackLabel.length() == 0
                                        ? getString(R.string.listening_to,
                                        ActionBarHelper.getTitle(this, themeId))
                                        : trackLabel);
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    itemSelected = true;
                    break;
                case VIEW_TRACK_INFO_ID:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            // This only records the item and shows the progress dialog.
                            // onPrepareDialog for that dialog starts the retrieval from
                            // pendingItem.
                            pendingItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    itemSelected = true;
                    break;
                case DOWNLOAD_AND_PLAY_TRACK_ID:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        // Live streams and items that are not downloadable are ignored. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent is sent,
                        // with AUTOPLAY matching the third argument of download.
                        if (track != null && track.isDownloadable() && !track.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUri(), false, true);
                            } else {
                                final Intent intent = new Intent("com.obleno.aghani.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obleno.aghani.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.obleno.aghani.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio63153");
                        }
                    }
                    itemSelected = true;
                    break;
                case DOWNLOAD_TRACK_ID:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUri(), false, false);
                            } else {
                                final Intent intent = new Intent("com.obleno.aghani.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obleno.aghani.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.obleno.aghani.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    itemSelected = true;
                    break;
                case CANCEL_DOWNLOAD_ID:
                    // Cancelling needs the bound cache service. Unlike download and delete, there
                    // is no intent route.
                    if (playlist != null && audioCacheService != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.getUri());
                        }
                    }
                    itemSelected = true;
                    break;
                case PLAY_TRACK_ID:
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio63153");
                    itemSelected = true;
                    break;
                // This plays exactly as PLAY_TRACK_ID does.
                case PLAY_CACHED_TRACK_ID:
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio63153");
                    itemSelected = true;
                    break;
                case PAUSE_TRACK_ID:
                    // Pause and Stop act only when the index is the current track of the playlist
                    // the service is playing. Otherwise the click is still reported as handled.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    itemSelected = true;
                    break;
                case STOP_TRACK_ID:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    itemSelected = true;
                    break;
                case RESET_TRACK_ID:
                    // Reset rewinds the service to 0 only for the playing track. Either way the
                    // stored position is zeroed through the cache service under the playlist's
                    // track key. Without a cache service a track that is not playing is left
                    // alone. The list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        final boolean stateChanged;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            stateChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            stateChanged = true;
                        } else {
                            stateChanged = false;
                        }
                        if (stateChanged) {
                            final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    itemSelected = true;
                    break;
                case DELETE_TRACK_ID:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.getUri());
                            } else {
                                final Intent intent = new Intent("com.obleno.aghani.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obleno.aghani.extra.FROM_URI", track.getUri());
                                startService(intent);
                            }
                        }
                    }
                    itemSelected = true;
                    break;
                default:
                    itemSelected = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            itemSelected = super.onContextItemSelected(menuItem);
        }
        return itemSelected;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set up the List Activity
        super.onCreate(savedInstanceState);

        // Set up the Activity
        setContentView(R.layout.audio_list);

        // Customize the music control buttons
        final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        // View.NO_ID keeps the IDs from the music_controls layout, so
        // findViewById(R.id.play) and the others resolve inside it.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            final View musicControl = musicControlStub.inflate();
            if (musicControl == null) {
                musicControlStub.setVisibility(View.GONE);
            } else {
                final TextView textView = (TextView) musicControl.findViewById(R.id.track_title);
                if (textView != null) {
                    // If the color cannot be parsed, the title keeps its default color.
                    try {
                        final int textColor = ColorParser.parseColor("#bebebe");
                        textView.setTextColor(textColor);
                    } catch (final IllegalArgumentException e) {
                        // Ignore
                    }
                }
            }
        }

        // Listen to the play button
        if (playButton == null) {
            // The control buttons exist only after the stub above is inflated, so their listeners
            // must be attached after that.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Listen to the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Listen to the prev button
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Listen to the next button
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Add the onClick listener for shuffle
        final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        // Add the onClick listener for repeat
        final View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // Record entry into the Activity
        Analytics.init(this);

        // themeId stays -1 until it is looked up here. onStart and the share fallback text use it
        // afterwards.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, upNavigation.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        // Register the context menu for the track list.
        final ListView listView = getListView();
        registerForContextMenu(listView);

        // Set up the background
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio63153_background_image);
        }
        final View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            // The alpha byte 0x7F leaves the background image partly visible under the frosting.
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        // Restore any state variables that need to persist across configuration changes
        boolean needRefresh = false;
        // pendingItem being non-null means track info retrieval was still running when the state
        // was saved. Either that or a shown dialog sets needRefresh.
        if (savedInstanceState != null) {
            // Check whether track info is being shown in the dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is still being retrieved or shown
            needRefresh = pendingItem != null || showingTrackInfo;
            // Get the track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Get the track title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title is reapplied at once; the text view already exists because the stub is
                // inflated.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize the custom Playlist Manager.
        needsInitialSelection = false;
        // When the manager is already active, no new load starts here. Only the spinner is
        // restored if it is still expanding.
        if (!Audio63153_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63153_track_types, R.array.Audio63153_track_files);
            if (playlistExpandable) {
                // Set up to receive the results of the Playlist Manager.
                needRefreshAction = true;
                // The max age is 0 while track info is pending or shown, and one day otherwise.
                final long maxStaleness =
                        (showingTrackInfo || needRefresh ? 0 : STALE_PLAYLIST_MILLISECS);
                loadPlaylist(maxStaleness);
            } else {
                // A playlist that cannot expand is built directly from the resource arrays, with
                // the same path and settings as expandPlaylist, and shown at once.
                playlist = new PlaylistBuilder(this)
                        .setPlaylistId("Audio63153/playlist_469571_503402_63153")
                        .setTracks(this, R.array.Audio63153_track_files,
                        R.array.Audio63153_track_titles,
                        R.array.Audio63153_track_descriptions,
                        R.array.Audio63153_track_types)
                        .setExpansionMode(ExpansionMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClassName(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        } else {
            // Expandability is recomputed only on a fresh start. After recreation the saved value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63153_track_types, R.array.Audio63153_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63153_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsLifecycle.onCreate(this);
        ActivityHelper.setup(this);

        // Determine the display rotation.
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
    }

    /**
     * Provides a context menu for the selected item.
     *
     * @param contextMenu the menu.
     *
     * @param view the View that is the basis of the menu.
     *
     * @param menuInfoIn the menu information.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view,
            final ContextMenu.ContextMenuInfo menuInfoIn) {
        super.onCreateContextMenu(contextMenu, view, menuInfoIn);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        // Items carry info.position as their ID, not the playlist index. onContextItemSelected
        // adds listOffset back, so adding it to the ID here too would shift the index by twice
        // the offset.
        final int index = info.position + listOffset;

        if (playlist != null
                && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.getTitle());
                // Track Info is offered only when the item exists. Otherwise the header falls back
                // to a generic title.
                contextMenu.add(VIEW_TRACK_INFO_ID, info.position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item is hidden on devices without telephony, and setRingtone refuses
            // that type there as well.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(VIEW_SET_RINGTONE_ID, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(VIEW_SET_NOTIFICATION_SOUND_ID, info.position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(VIEW_SET_ALARM_SOUND_ID, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(VIEW_SHARE_TRACK_ID, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the dialogs.
     *
     * @param id the Dialog ID.
     *
     * @return the Dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        final LayoutInflater inflater;
        final AlertDialog.Builder builder;
        switch (id) {
            case DATA_CONNECTION_DIALOG_ID:
                dialog = DialogHelper.createDialog(this);
                break;
            case TRACK_INFO_DIALOG_ID:
                inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface customDialog, final int whichButton) {
                            customDialog.dismiss();
                            // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is
                            // not restored after recreation.
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(final DialogInterface customDialog) {
                            showingTrackInfo = false;
                            customDialog.dismiss();
                        }
                    }
                );
                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                final ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Creates a menu for the activity.
     *
     * @param menu the menu to be created.
     *
     * @return whether a menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Use MenuInflater to inflate the menu
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set the Share intent
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider shareActionProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        // The Refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cleans up when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // This cancels any track info retrieval and drops references to the service, the pending
        // item and the background drawables. Unbinding and unregistering the receivers happen in
        // onStop.
        AnalyticsLifecycle.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Called when a list item is clicked.
     *
     * @param listView the ListView that the click occurred in.
     *
     * @param view the view item that was clicked.
     *
     * @param index the index of the item that was clicked.
     *
     * @param id the row ID for the item that was clicked.
     */
    @Override
    protected void onListItemClick(final ListView listView, final View view, final int index, final long id) {
        // The position maps to a playlist index as in the context menu. A negative result is
        // ignored.
        final int newIndex = index + listOffset;
        if (newIndex >= 0) {
            playTrack(newIndex);
            Analytics.trackEvent("Audio", "Play", "Audio63153");
        }
        super.onListItemClick(listView, view, index, id);
    }

    /**
     * Called when an item on the option menu has been selected.
     *
     * @param menuItem the menu item that was selected.
     *
     * @return whether the callback has been handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean itemSelected = false;

        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                itemSelected = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion so updateListAdapter can restore it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio63153");
                Analytics.trackEvent("Audio", "Refresh", null);
                itemSelected = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                itemSelected = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items are not marked handled, so ActionBarHelper and the base class
                // still receive them.
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only while a playlist is loaded.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int index = isPlayingPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1;
                    if (playlist.isValidIndex(index)) {
                        getListView().setSelection(index - listOffset);
                        itemSelected = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            default:
                break;
        }

        // Let ActionBarHelper handle the common menu items.
        if (!itemSelected) {
            // Items left unhandled go to ActionBarHelper first, then to the base class.
            itemSelected = ActionBarHelper.handleOptionsItem(this, menuItem);
        }

        // Otherwise, defer to the base class.
        if (!itemSelected) {
            itemSelected = super.onOptionsItemSelected(menuItem);
        }
        return itemSelected;
    }

    /**
     * Called when the activity pauses.
     */
    @Override
    protected void onPause() {
        // Every pause saves the list position, so updateListAdapter can restore it later.
        AnalyticsLifecycle.onPause(this);

        // Pass the event to the parent method
        super.onPause();

        // Save the list position for later
        saveListPosition();

        // The flag is cleared here. onRetainNonConfigurationInstance sets it when the activity is
        // recreated for a configuration change.
        retainingConfig = false;
    }

    /**
     * Prepares a dialog for display.
     *
     * @param id the dialog ID.
     *
     * @param dialog the dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // The dialog is filled only while showingTrackInfo is set and the view exists. A field
            // whose text is null or empty hides its heading, divider and text. The title instead
            // shows track_has_no_title.
            if (showingTrackInfo
                    && trackInfoView != null) {
                // Set the track title
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the track artist
                View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackDivider = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set the track album
                trackHeading = trackInfoView.findViewById(R.id.album_heading);
                trackDivider = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set the track year
                trackHeading = trackInfoView.findViewById(R.id.year_heading);
                trackDivider = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set the Shoutcast information
                trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set the track description
                trackHeading = trackInfoView.findViewById(R.id.description_heading);
                trackDivider = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out, once
                            // the content height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackHeading != null) {
                        trackHeading.setVisibility(View.GONE);
                    }
                    if (trackDivider != null) {
                        trackDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Each time this dialog is prepared, retrieval starts for pendingItem. Live streams go
            // through RemoteTrackInfoTask2, assets through a file descriptor, and anything else by
            // URI. The task is kept in trackInfoTask so onDestroy can cancel it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    final OnlineTrackInfoCallback streamInfoListener =
                            new OnlineTrackInfoCallback(this, item);
                    final RemoteTrackInfoTask2 retriever =
                            new RemoteTrackInfoTask2(streamInfoListener);
                    trackInfoTask = retriever;
                    retriever.execute(item.getUri());
                } else {
                    final MediaMetadataCallback trackInfoListener =
                            new MediaMetadataCallback(this, item);
                    if (item.isAsset()) {
                        final MetadataLoadTask retriever =
                                new MetadataLoadTask(trackInfoListener);
                        trackInfoTask = retriever;
                        try {
                            final String trackName = item.getUri();
                            // The playlist is still null while it loads after a restart.
                            final String audioFolder = (playlist != null ? playlist.getFolder() : null);
                            final String assetPath;
                            // Assets are read from the playlist's audio folder when one is set.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + trackName;
                            } else {
                                assetPath = trackName;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            retriever.execute(afd);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteTrackInfoTask retriever =
                                new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = retriever;
                        retriever.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, the error is posted for later and logged.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DATA_CONNECTION_DIALOG_ID) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    /**
     * Occurs before the options menu is displayed.
     *
     * @param menu the options menu.
     *
     * @return whether to proceed with menu preparation.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Check the current shuffle mode.
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        // This checks the submenu item for the stored mode. The modes are read from preferences
        // each time the menu opens.
        if (shuffleModeMenu != null) {
            final SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                final int id =
                        (getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                final MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem(id);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.
        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            final SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                final int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(id);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called after onStop when the activity is being re-displayed.
     */
    @Override
    protected void onRestart() {
        // Pass the event to the parent method
        super.onRestart();

        // Reload the playlist if required.
        if (playlistExpandable) {
            AnalyticsLifecycle.onRestart();
            // An expanded playlist is expanded again. A saved one is reloaded if it is no older
            // than a day. Any other status leaves the playlist as it is.
            final PlaylistStatus status = Audio63153_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(STALE_PLAYLIST_MILLISECS);
            }
        }
    }

    /**
     * Restores the saved instance state.
     *
     * @param savedInstanceState contains the savedInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held until onResume, which applies it once and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Called when the activity resumes.
     */
    @Override
    protected void onResume() {
        // Pass the event to the parent method.
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AnalyticsLifecycle.onResume(this);
    }

    /**
     * Called when the activity is destroyed because of a configuration change.
     *
     * @return the object holding the nonconfiguration instance state.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // This marks recreation for a configuration change. onPause clears the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves instance-specific state.
     *
     * @param savedInstanceState a Bundle containing the activity state.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The list state goes into both the field and the bundle. onResume applies the field if it
        // is still set.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        // This is saved only while retrieval is pending, and onCreate treats its presence as
        // retrieval in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is read only while it is shown. Otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo
                        && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the AudioService and registers the receivers.
     */
    @Override
    protected void onStart() {
        // Pass the event to the parent method.
        super.onStart();

        AnalyticsLifecycle.onStart(this);

        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

        // Get the stored player
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Bind to the Audio Service
        if (!serviceBound && !bindingRequested) {
            // Binding happens only when the activity is neither bound nor has already requested a
            // bind, since playTrack may have requested one.
            bindingRequested = true;
            final Intent audioIntent = new Intent(
                    "com.obleno.aghani.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.obleno.aghani.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the Audio Cache Service; its connection loads this screen's cache file.
        if (!cacheServiceBound) {
            cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the AudioService receiver.
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start. onStop unregisters it and nulls the
            // field, so the next onStart registers a new one.
            final IntentFilter filter = new IntentFilter(
                    "com.obleno.aghani.broadcast.STATE_CHANGED");
            filter.addAction("com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obleno.aghani.broadcast.POSITION_CHANGED");
            filter.addAction("com.obleno.aghani.broadcast.TRACK_CHANGED");
            filter.addAction("com.obleno.aghani.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63153$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the SetRingtoneService receiver.
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.obleno.aghani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obleno.aghani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63153$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the PlaylistManager receiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.obleno.aghani.Audio63153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obleno.aghani.Audio63153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obleno.aghani.Audio63153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obleno.aghani.Audio63153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obleno.aghani.Audio63153.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63153$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When already bound, the service state shows right away. Otherwise isPlayingPlaylist is
        // false and the seekbar stays disabled.
        updateSeekBar();

        Analytics.startSession(this, "Audio");
    }

    /**
     * Unbinds from the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist that the manager has not saved yet is saved before the activity
        // stops.
        if (playlistExpandable && !Audio63153_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache refresh task
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind from the service.
        if (serviceBound || bindingRequested) {
            // Unbinding also resets bindingRequested, so the next onStart binds again. A bind
            // still pending is unbound too, so its connection never arrives.
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the AudioServiceReceiver.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneReceiver.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManagerReceiver.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset the player views.
        trackTitle = null;
        // The views are dropped so that updateSeekBar and setTrackTitle look them up again.
        seekBar = null;
        // A running spinner is hidden here because the receiver that would hide it is unregistered
        // above.
        hideRefreshProgress();

        AnalyticsLifecycle.onStop(this);

        Analytics.endSession(this);
    }

    /**
     * Called when the user is leaving the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}

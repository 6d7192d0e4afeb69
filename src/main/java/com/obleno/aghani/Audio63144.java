/*
 * Plays one fixed playlist with list and transport controls. onCreate builds the playlist from
 * resource arrays or asks the playlist manager to load it. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop saves, unbinds and unregisters.
 * Clicks, buttons and menus mostly become intents or calls on the two services, while the
 * receivers feed service state back through updateSeekBar, updatePlayPauseButtons and
 * setTrackTitle. Shuffle and repeat modes are kept in the shared preferences file
 * com.obleno.aghani.AudioActivity and pushed into the screen's playlist and the service; list
 * position, title text and track info dialog contents survive recreation through activity
 * preferences and the saved bundle.
 */
package com.obleno.aghani;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ListAdapter;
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
 * Track list screen for one fixed playlist. It binds AudioService and AudioCacheService between
 * onStart and onStop and registers three broadcast receivers. Playback is driven by sending intents
 * to the service. The
 * playlist is either built straight from the Audio63144 resource arrays or loaded and expanded by
 * Audio63144_PlaylistManager, which saves it as "Audio63144_playlist.json".
 */
public class Audio63144 extends SherlockListActivity implements
        View.OnClickListener {

    /**
     * -1 means unset. onCreate replaces it with ActionBarHelper's default theme id, and it is then
     * passed to ActionBarHelper for styling and the share title.
     */
    int themeId = -1;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences at every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true, the playlist
     * goes through the manager (load, then expand if loading fails), onStop saves it, and
     * onRestart reloads or re-expands it. When false, onCreate builds it directly. It is saved as
     * PlaylistIsExpandable so a recreated screen keeps the choice while the manager is busy.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next updateListView that has both a playlist and a bound service may start
     * track 0. That check clears it, and onCreate sets it false.
     */
    boolean needsInitialSelection;

    /**
     * List scroll state restored from the bundle. onResume applies it once and nulls it, so later
     * resumes keep the live position.
     */
    private Parcelable savedListState;

    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * A spinner request that arrived while refreshMenuItem was null. It is saved as
     * StartProgressWhenActionReady, so a screen recreated during expansion shows the spinner once
     * its menu exists.
     */
    private boolean progressPending;

    /**
     * Keeps the refresh item in the options menu. It is set only for an expandable playlist and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * Created on first use by showToast and then reused, so quick mode changes update one toast
     * instead of making a new one each time.
     */
    private Toast toast = null;

    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up on demand by setCurrentTime; showCurrentTime acts only after that lookup has
     * happened.
     */
    TextView timeCurrentView;

    private TextView timeTotalView;

    /**
     * The track title/status text
     */
    private TextView trackTitleView;

    /**
     * Built in onCreate or replaced by the playlist manager receiver. It stays null while a load
     * or expansion is still running, so the handlers check it before use.
     */
    Playlist playlist;
    /**
     * The same connection object serves the binds in onStart and playTrack and the unbind in
     * onStop.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(
            this);

    /**
     * Null until the service connection sets it, and null again after onDestroy. Uses in this
     * class guard it directly or through isPlayingThisPlaylist, which is false while it is null.
     */
    AudioService audioService;

    /**
     * Cleared in onStop right after the cache service is unbound.
     */
    boolean cacheServiceBound;

    /**
     * True while the audio service connection is up; playTrack binds again only when it is false.
     */
    boolean serviceBound = false;
    /**
     * Marks a bindService call that has already been made, whether or not the connection has
     * arrived. This stops onStart from binding twice and lets onStop still unbind a pending bind.
     */
    private boolean bindRequested = false;



    /**
     * This and the next two receivers are created and registered in onStart when null, and
     * unregistered and nulled in onStop. Each start/stop cycle therefore registers one instance of
     * each.
     */
    private Audio63144$AudioServiceReceiver audioServiceReceiver;

    private Audio63144$SetRingtoneReceiver setRingtoneReceiver;

    private Audio63144$PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Bound in every onStart and unbound in every onStop, with cacheServiceBound cleared
     * afterwards.
     */
    private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection(
            this);
    /**
     * Null until the cache connection sets it. While it is null, download and delete fall back to
     * intents sent to AudioCacheService, while cancel and progress reset need it bound.
     */
    AudioCacheService audioCacheService;

    /**
     * Shared by all instances; onCreate asks it whether Home should act as Up.
     */
    private static UpNavigationChecker upNavigationChecker = new UpNavigationChecker();

    /**
     * The "set as ringtone" action for this context menu item.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;

    /**
     * The MENU_ constants are context menu group ids. The item id of each entry holds the row
     * position, which onContextItemSelected turns back into a playlist index.
     */
    private static final int MENU_SET_AS_NOTIFICATON = 2;

    /**
     * The "set as alarm" action for this context menu item.
     */
    private static final int MENU_SET_AS_ALARM = 3;

    /**
     * The "share" action for this context menu item.
     */
    private static final int MENU_SHARE = 4;

    /**
     * The "get track info" action for this context menu item.
     */
    private static final int MENU_INFO = 6;

    /**
     * The "download and play" action for this context menu item.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;

    /**
     * The "download" action for this context menu item.
     */
    private static final int MENU_DOWNLOAD = 12;

    private static final int MENU_CANCEL_DOWNLOAD = 13;

    /**
     * The main "play" action for this context menu item.
     */
    private static final int MENU_PLAY = 14;

    private static final int MENU_PLAY_CACHED = 15;

    private static final int MENU_PAUSE = 16;

    private static final int MENU_STOP = 17;

    private static final int MENU_RESET_TRACK = 18;

    /**
     * The "Delete Offline Track" action for this context menu item.
     */
    private static final int MENU_DELETE_OFFLINE = 19;

    /**
     * Built by DialogHelper in onCreateDialog and refreshed by DialogHelper.prepareDialog in
     * onPrepareDialog.
     */
    private static final int DATA_CONNECTION_DIALOG = 0;

    /**
     * Id for Dialog that displays the "Track Info"
     */
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Id for ProgressDialog that displays while gathering track info
     */
    static final int GETTING_INFO_DIALOG = 3;

    private static boolean sTrackInfoEnabled = true;

    /**
     * Started by blinkCurrentTime while paused and stopped by showCurrentTime, which also forces
     * the time visible.
     */
    ProgressUpdater2 currentTimeBlinker = new ProgressUpdater2(
            new VisibilityBlinker(this));

    /**
     * Posted on the seek bar for one second later by updateSeekBar whenever the service is playing
     * this playlist.
     */
    Runnable seekBarUpdater = new ProgressUpdater(this);

    /**
     * These flags start true. onCreateContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected tests the ringtone, notification, alarm and share flags again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When true, the action bar share item gets a ShareActionProvider; when false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareActionEnabled = true;


    PlaylistLoadTask playlistLoadTask;

    boolean showTimeOnNextBlink = false;

    /**
     * Inflated for TRACK_INFO_DIALOG in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the dialog's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Restored in onCreate. When it is set, or when an info fetch was under way, the first load
     * uses a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The info strings are written to and read back from the bundle one by one, so onPrepareDialog
     * can refill the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The latest task from refreshCacheState; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    String trackInfoDescription;

    /**
     * Read from the info dialog's scroll view in onSaveInstanceState and restored in onCreate, 0
     * when absent.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is requested. It is set before GETTING_INFO_DIALOG is shown and read by
     * onPrepareDialog to pick the loader. It is cleared when asset opening fails or in onDestroy,
     * and parcelled as GettingTrackInfo.
     */
    AudioItem trackInfoItem;



    /**
     * Whichever info task onPrepareDialog started; onDestroy cancels it with interruption and
     * nulls it.
     */
    TrackInfoTask trackInfoLoaderTask;

    /**
     * Created on the thread that builds the activity. onPrepareDialog posts its error feedback
     * through it, so the feedback runs after preparation returns.
     */
    private final Handler uiHandler = new Handler();

    /**
     * This is the "status text" that gets set with {@link #setTrackTitle}. If
     * you want the currently playing track title, use
     * {@link AudioService#getNowPlayingText}.
     */
    String statusText;
    /**
     * Set by onCreateOptionsMenu only when needRefreshAction holds, and null otherwise; the
     * spinner methods act on it when present.
     */
    private MenuItem refreshMenuItem;

    /**
     * Display rotation captured in onCreate; -1 when no display was returned.
     */
    private int displayRotationValue = -1;

    /**
     * Builds share text for one item and wraps it in the listening_to string. A non-empty title
     * gets the non-empty artist, album and year in parentheses, joined by ", ". When the item is
     * link-shareable, a space and the URI follow. Example: title "Song", artist "A", year "1999"
     * gives "Song (A, 1999)". An item with no title uses its URI alone, and a null item or empty
     * URI gives "".
     */
    private String describeTrack(AudioItem audioItem) {
        String description;
        if (audioItem != null) {
            description = audioItem.getTitle();
            if (description != null && description.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = description + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    description = details + ")";
                }
                // The URI is appended only on the titled path, since an untitled item already
                // shows its URI.
                if (audioItem.isLinkShareable()) {
                    if (description.length() > 0)
                        description = description + " ";
                    description = description + audioItem.getUri();
                }
            } else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0)
                    description = audioItem.getUri();
                else
                    description = "";
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Updates the list view, based on the Playlist object
     *
     * @param listView the ListView object that will display the list
     * @see #playlist
     */
    void updateListView(ListView listView) {
        if (listView == null)
            return;

        // The adapter is created once with the row layout. Later calls only swap the playlist into
        // the existing adapter, which must be a PlaylistAdapter.
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    playlist, R.layout.audio_list_row_audio63144);
            setListAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        // Jumps to the row and offset saved by saveListPosition, or 0 and 0 when nothing is
        // stored. This runs on every update, which is why the refresh option saves the position
        // before expanding.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            int listTop = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }
        // Track 0 is started only when the flag is set and the service is idle, or is stopped
        // while holding another playlist. The flag is cleared in every case, so this happens at
        // most once per setting.
        if (needsInitialSelection && playlist != null && audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            boolean isThisPlaylist = playlist
                    .isSamePlaylist(audioServicePlaylist);
            if (audioService.isIdle()
                    || (audioService.isStopped() && !isThisPlaylist))
                playTrack(0);
            needsInitialSelection = false;
        }
    }

    /**
     * Sets the specified track as the phone's ringtone, notification or
     * alarm sound.
     *
     * @param index  The index of the track
     * @param type   {@link RingtoneManager#TYPE_RINGTONE},
     *               {@link RingtoneManager#TYPE_NOTIFICATION} or
     *               {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setAsRingtone(int index, int type) {
        // External storage must be mounted before anything else is checked; otherwise the toast
        // names the sound type through getRingtypeName.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist == null) {
                Toast
                        .makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;

            // An index outside the playlist leaves audioItem null, which produces the "could not
            // get selected item" toast.
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem != null) {
                boolean isLiveStream = audioItem.getTrackType()
                        .isLiveStream();
                // Live streams cannot become a sound, and a ringtone also needs telephony.
                // Notification and alarm sounds are allowed on devices without telephony.
                if (isLiveStream) {
                    String unableToSetMessage = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtypeName(type));
                    Toast
                            .makeText(this, unableToSetMessage,
                                    Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony()
                        && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService does the work from the item, the playlist folder and the
                    // type. The screen listens for its RINGTONE_SET and ERROR broadcasts through
                    // setRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obleno.aghani.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.obleno.aghani.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                    intent.putExtra("com.obleno.aghani.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends LOAD to Audio63144_PlaylistManager for the saved JSON file, with playlistMaxAge in
     * milliseconds. The answer comes back to playlistManagerReceiver either as PLAYLIST_LOADED,
     * which installs the playlist, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long playlistMaxAge) {
        Intent intent = new Intent(
                "com.obleno.aghani.Audio63144.PlaylistManager.action.LOAD",
                null, this, Audio63144_PlaylistManager.class);
        intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME",
                "Audio63144_playlist.json");
        intent
                .putExtra(
                        "com.obleno.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        playlistMaxAge);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when it is part of the new playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;
        // A service with no playlist skips the matching below and simply takes the new one.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.syncState();
            // isEqualTo compares with this.playlist, not newPlaylist. The manager receiver assigns
            // this.playlist = newPlaylist before calling, so a match means the service already
            // holds this very playlist and its index is not touched.
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A service on some other playlist is left alone, because the method returns
                // before setPlaylist.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // The service's current index is kept if it still points at the service's current
                // item. Otherwise the item is looked up in newPlaylist, first by identity and then
                // by URI. Example: if service index 2 still holds the current item, newPlaylist
                // gets index 2; if the index is -1 and the item sits at 5 in newPlaylist, it gets
                // 5. An index that isValidIndex rejects leaves newPlaylist's own current index.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.getUri());
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The service's live player state is copied onto newPlaylist before it is handed over.
            newPlaylist.setPlayerState(audioService.getState());
        }
        audioService.setPlaylist(newPlaylist);
        audioService.refreshPlaylist();
    }

    /**
     * Shows the on icon only for SHUFFLE; SEQUENTIAL and any other order show off. Without the
     * indicator view, nothing changes.
     */
    private void updateShuffleIndicator(PlayOrder playlistMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

       if (shuffleIndicator == null)
            return;

        switch (playlistMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
        }
    }

    /**
     * Applies the order to the screen's playlist and to the service's playlist, updates the icon,
     * stores PLAYLIST_MODE and toasts the message when it is non-empty. The onClick toggle and the
     * options menu both end here.
     */
    private void setShuffleMode(PlayOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(shuffleMode);
             if (shuffleMode == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
       if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlayOrder(shuffleMode);

            // The service's playlist is reshuffled only when there is no screen playlist, or when
            // hasSameOrder reports that its order differs from the screen playlist just shuffled
            // above.
            boolean reshuffle = playlist == null || !audioServicePlaylist.hasSameOrder(playlist);
            if (shuffleMode == PlayOrder.SHUFFLE && reshuffle)
                audioServicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.obleno.aghani.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes the file before returning; getShuffleMode reads this key back.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons; any other value shows off.
     */
    private void updateRepeatIndicator(RepeatMode playlistRepeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        switch (playlistRepeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                      R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                      R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_indicator_repeat_off));
                break;
        }
    }

    /**
     * Both icons follow the stored preferences, because getShuffleMode and getRepeatMode read
     * those first.
     */
    void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Unlike the shuffle order, repeat goes to the service itself through setRepeatMode rather
     * than to its playlist. The screen's playlist and the REPEAT_MODE preference are updated too.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
               "com.obleno.aghani.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                       repeatMode.name());
               editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        // One Toast is made with empty text on first use; after that, only its text is replaced.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;
        toast.setText(message);
        toast.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist, so isPlaying true for another playlist still shows play. The
     * buttons are found by id if the fields are still null.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)

                if (showPauseButton)
                    pauseButton.setVisibility(View.VISIBLE);
                else
                    pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only with a bound cache service, a non-empty URI and a file at the cache path. While
     * the cache service is unbound, every track reads as not cached.
     */
    boolean isTrackCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Matches the cache entries against storage, network and playback in the background and
     * redraws the list when any entry changed.
     */
    void refreshCacheState() {
        // A new task is created for every call; only the latest is kept for onStop to cancel.
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.audioActivity = this;
        cacheRefreshTask.execute();
    }

    /**
     * Plays one playlist index: it marks the index current, gives the service this playlist and
     * sends its play action with TRACK_INDEX. The index also goes to the adapter, so playlist and
     * adapter positions must agree. If the adapter has no item there or the service is not
     * connected, nothing is sent, though the current index has already moved.
     */
    void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        ListAdapter listAdapter = getListAdapter();
        AudioItem audioItem = (AudioItem) listAdapter
                .getItem(index);
        if (audioItem == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.refreshPlaylist();
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.obleno.aghani.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the view makes the next updateSeekBar take the title from the service, since it
        // calls setTrackTitle only while trackTitleView is null.
        trackTitleView = null;
        // Before the connection is up, the play intent itself is used to bind, and bindRequested
        // keeps onStart from binding again. Once bound, the seek bar is refreshed at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
               typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return typeName;
    }

    void setCurrentTime(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * statusText is stored even without the view, so the receivers' no-track comparisons and the
     * saved bundle see the latest text.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager. A playlist carrying
     * the id, modes and owner class becomes the manager's current playlist, and the EXPAND intent
     * names the arrays and asks for a save to the JSON file afterwards. The spinner started here
     * is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    final void expandPlaylist() {

        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;

        Intent intent = new Intent(
                "com.obleno.aghani.Audio63144.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63144_PlaylistManager.class);

        Playlist playlistToExpand = new PlaylistBuilder(this)
                .setPlaylistId("Audio63144/playlist_469571_503402_63144")
                .setExpansionMode(expansionMode).setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClassName(getClass().getName()).build();
        if (playlistToExpand != null) {
            // The manager reads this static slot, so it is filled before the intent is sent.
            Audio63144_PlaylistManager.setCurrentPlaylist(playlistToExpand);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63144_track_files);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63144_track_titles);
            intent.putExtra(
                    "com.obleno.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63144_track_descriptions);
            intent.putExtra(
                    "com.obleno.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63144_track_types);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME",
                    "Audio63144_playlist.json");
            intent.putExtra(
                    "com.obleno.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            updateListView(listView);
        }

    }

    /**
     * The preference wins. prefs yields the stored REPEAT_MODE name or OFF, and valueOf returns a
     * constant or throws IllegalArgumentException for an unknown name. The playlist and service
     * fallbacks therefore apply only when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.obleno.aghani.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString(
                   "REPEAT_MODE", RepeatMode.OFF
                            .name()));

        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.getRepeatMode();
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.obleno.aghani.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = PlayOrder.valueOf(prefs.getString(
                    "PLAYLIST_MODE", PlayOrder.SEQUENTIAL
                            .name()));

        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.getPlayOrder();
            else if (audioService != null)
                shuffleMode = audioService.getPlayOrder();
            else
                shuffleMode = PlayOrder.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its pixel offset, which updateListView reapplies with
     * setSelectionFromTop. Example: row 12 scrolled 30 pixels above the top gives listIndex 12 and
     * listTop -30, and an empty list gives offset 0. The playlist's player state and current index
     * are saved alongside.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstViewItem = getListView().getChildAt(0);
        int listTop = firstViewItem == null ? 0 : firstViewItem.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds this playlist, whatever its state. isSamePlaylist is the only
     * test, so a paused or stopped service on this playlist also counts.
     */
    final boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null)
            return false;

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing until setCurrentTime has looked up timeCurrentView.
     */
    void showCurrentTime() {
        if (currentTimeBlinker != null && timeCurrentView != null) {
            currentTimeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is taken as telephony present; otherwise any phone type but NONE
     * counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
               TELEPHONY_SERVICE);
        if (tm == null)

            return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Share text is chosen in order. With a prepared service, it is the now-playing text in
     * listening_to (unless empty or the no-track text), followed by the URI when shareable.
     * Otherwise it is describeTrack on the playlist's current item. If that still leaves nothing,
     * it is listening_to with the action bar title. Example: a prepared service with no title and
     * an unshareable item yields the title fallback.
     */
    private Intent buildShareIntent() {
        String shareMessage = "";
        boolean trackHasTitle = false;
       if (audioService != null && audioService.isPrepared()) {
            String nowPlayingTitle = audioService.getNowPlayingText();
            trackHasTitle = nowPlayingTitle != null
                && nowPlayingTitle.length() > 0
               && !nowPlayingTitle.equals(getString(R.string.no_track));
            if (trackHasTitle)
                shareMessage = getString(R.string.listening_to, nowPlayingTitle);
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.isLinkShareable()) {
                    if (shareMessage.length() > 0)
                        shareMessage += " ";
                    shareMessage += audioItem.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareMessage = describeTrack(playlist.getCurrentItem());
        }
        if (shareMessage.length() == 0)
            shareMessage = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, themeId));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        return shareIntent;
    }

    /**
     * When the menu item does not exist yet, the request is remembered in progressPending and
     * applied by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Finds the seek bar if onStop cleared it, then zeroes the bar and shows 0:00.
     */
    void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

   /**
    * Clears progressPending as well, so a recreated menu does not restart the spinner.
    */
   final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Cleared in onStop and found again by updateSeekBar or resetSeekBar; the receiver checks it
     * for null first.
     */
    SeekBar seekBar;
    /**
     * Matches the seek bar to the service when it holds this playlist, and disables the bar
     * otherwise. A prepared service sets max, progress and both time texts, while an unprepared
     * one only zeroes the progress. The play/pause buttons follow isPlaying.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
           return;
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                // Max and progress use the unit that getDuration and getPosition return, which
                // TimeFormatter turns into text; -1 from either is shown as 0:00.
                seekBar.setMax(duration);
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int playPosition = audioService.getPosition();
                if (playPosition != -1) {
                    seekBar.setProgress(playPosition);
                    setCurrentTime(TimeFormatter.format(playPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The updater is posted only while playing, so paused playback leaves the bar
                    // still.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
           // A new listener is attached on each call that reaches here.
           seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Sends SAVE for the JSON file to the manager; onStop and the load path of the manager
     * receiver call it.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
        "com.obleno.aghani.Audio63144.PlaylistManager.action.SAVE", null, this,
                Audio63144_PlaylistManager.class);
        intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME",
                "Audio63144_playlist.json");
        // The manager takes the playlist from its static slot, so it is set before SAVE is sent.
        Audio63144_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void blinkCurrentTime() {
        if (currentTimeBlinker != null)
            currentTimeBlinker.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        AnalyticsLifecycle.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the control views. Play, pause and stop become service intents. Previous and next go
     * to the service only when it holds this playlist; otherwise they just move this playlist's
     * current index and redraw the rows. The shuffle and repeat boxes cycle the mode and toast the
     * new one.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands this playlist to the service, so it switches the service to
                // this screen's list. The playlist's current index picks the track, or 0 without a
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.obleno.aghani.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obleno.aghani.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.trackEvent("Audio", "Play",
                        "Audio63144");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle_box) {
            PlayOrder oldShuffleMode = getShuffleMode(); 
            // Any order other than SEQUENTIAL switches back to SEQUENTIAL.
            if (oldShuffleMode == PlayOrder.SEQUENTIAL)
                setShuffleMode(PlayOrder.SHUFFLE, getString(
                        R.string.audio_shuffle_is_on));
            else
                setShuffleMode(PlayOrder.SEQUENTIAL, getString(
                        R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat_box) {
            RepeatMode oldRepeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (oldRepeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
                   break;
                case ALL_TRACKS:
                     setRepeatMode(RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action, and the item id holds the row position set by
     * onCreateContextMenu, which listOffset turns back into a playlist index. Handled groups
     * return true, while unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId != -1) {
            itemId += listOffset;
            switch (item.getGroupId()) {
                case MENU_SET_AS_RINGTONE:
                    // The enable flags are tested again here, not just at menu creation.
                    if (ringtoneMenuEnabled)
                        setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_AS_NOTIFICATON:
                    if (notificationMenuEnabled)
                        setAsRingtone(itemId,
                                RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_AS_ALARM:
                    if (alarmMenuEnabled)
                        setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                           if (audioItem != null) {
                                String shareMessage = describeTrack(audioItem);
                                if (shareMessage.length() == 0)
                                    shareMessage = getString(
                                            R.string.listening_to, ActionBarHelper.getTitle(this,
                                                            themeId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        shareMessage);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case MENU_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is stored before showDialog so that onPrepareDialog can
                            // start the matching info loader for it.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams qualify. A bound cache
                        // service is called directly; otherwise a DOWNLOAD intent carries the URI
                        // with AUTOPLAY true.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType()
                                        .isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.obleno.aghani.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent
                                        .putExtra("com.obleno.aghani.extra.FROM_URI",
                                                audioItem.getUri());
                                intent.putExtra(
                                        "com.obleno.aghani.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play",
                                    "Audio63144");
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Same checks as above, with AUTOPLAY false and no analytics event.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType()
                                        .isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.obleno.aghani.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent
                                        .putExtra("com.obleno.aghani.extra.FROM_URI",
                                                audioItem.getUri());
                                intent.putExtra(
                                        "com.obleno.aghani.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; with none, the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem
                                    .getUri());
                        }
                    }
                    break;
                case MENU_PLAY:
                    playTrack(itemId);
                    Analytics.trackEvent("Audio", "Play",
                            "Audio63144");
                    break;
                case MENU_PLAY_CACHED:
                    playTrack(itemId);
                    Analytics.trackEvent("Audio", "Play",
                            "Audio63144");
                    break;
                case MENU_PAUSE:
                    // Pause acts only when the service holds this playlist and the row is its
                    // current track. The service playlist is refreshed and auto-resume turned off
                    // before the intent is sent.
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isCurrent = playlist.isSamePlaylist(audioServicePlaylist)
                                && playlist.isCurrentIndex(itemId);

                        if (isCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService
                                    .getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_STOP:
                    // Stop follows the same current-track rule as pause.
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isCurrent = playlist.isSamePlaylist(audioServicePlaylist)
                                && playlist.isCurrentIndex(itemId);

                        if (isCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService
                                    .getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_RESET_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean listChanged;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        // On the service's current track, the service seeks to 0 and the cached
                        // progress for the item key is zeroed. On any other row, only the cached
                        // progress is zeroed, which needs the cache service. The rows are redrawn
                        // only when one of these happened.
                        if (playlist.isSamePlaylist(audioServicePlaylist)
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService
                                        .setProgress(playlist.getItemKey(itemId), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService
                                    .setProgress(playlist.getItemKey(itemId), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }
                        if (listChanged) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case MENU_DELETE_OFFLINE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // With no bound cache service, a DELETE intent carrying the URI goes
                            // to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem
                                        .getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.obleno.aghani.AudioCache.action.DELETE", null,
                                       getApplicationContext(),
                                        AudioCacheService.class);
                                intent
                                        .putExtra("com.obleno.aghani.extra.FROM_URI",
                                              audioItem.getUri());
                                startService(intent);
                            }

                        }

                    }
                    break;
                }
                default:
                    // Returns the superclass result directly, skipping result = true.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }


    /**
     * Added to row positions to get playlist indexes, and subtracted for setSelection. Example: at
     * 0, row 4 is playlist index 4.
     */
    private int listOffset;
    /**
     * Builds the views and listeners, applies the theme and action bar, and restores dialog, title
     * and menu state from the bundle. It then obtains the playlist. With the manager idle, an
     * expandable playlist is loaded from the saved file, and a plain one is built from the
     * resource arrays and shown. With the manager busy, only the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls stub is inflated. If inflation yields nothing, the stub is hidden;
        // otherwise the title text gets a fixed color, and a color that ColorParser rejects leaves
        // the layout's color.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
            else {
                TextView textView = (TextView) inflatedView
                        .findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        textView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        Analytics.init(this);

        // A themeId of -1 means unset, so only then is the default theme used.
        if (themeId == -1)
            themeId = ActionBarHelper.getThemeId(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, upNavigationChecker
                     .shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);

        // load background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.audio63144_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null)
            frostingView.setBackgroundColor(0x7F333333);
        // True when the bundle shows that the info dialog was open or that info was being fetched.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
           trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once rather than waiting for a broadcast.
            if (statusText != null)
            	setTrackTitle(statusText);
            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        // Cleared so that updateListView below does not start track 0 on its own.
        needsInitialSelection = false;
        // A busy manager is still working on an earlier request, so no new one is started; the
        // receiver registered in onStart applies its result.
        if (!Audio63144_PlaylistManager
               .isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio63144_track_types,
                                R.array.Audio63144_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;

                    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. A restored info
                    // dialog uses 0 instead.
                    long playlistMaxAge = 24 * 60 * 60 * 1000;
                    if (showingTrackInfo
                            || restoringTrackInfo)
                        playlistMaxAge = 0;

                    loadPlaylist(playlistMaxAge);
                } else {
                    playlist = new PlaylistBuilder(this)
                        .setPlaylistId("Audio63144/playlist_469571_503402_63144")
                        .setTracks(this, R.array.Audio63144_track_files,
                                R.array.Audio63144_track_titles,
                                R.array.Audio63144_track_descriptions,
                                R.array.Audio63144_track_types)
                        .setExpansionMode(ExpansionMode.AUTOMATIC).setPlayOrder(
                                getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass()
                                        .getName()).build();
                    updateListView(listView);
                }
            } else {
                // Without a bundle, the flags are recomputed from the resources; with one, they
                // were restored above.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist
                            .isExpandable(this, R.array.Audio63144_track_types,
                                    R.array.Audio63144_track_files);
                    needRefreshAction = playlistExpandable;
                }
                // Only a running expansion shows the spinner; a load in progress does not.
                if (Audio63144_PlaylistManager.isExpanding(this)) {
                    showRefreshProgress();
                }
            }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsLifecycle.onCreate(this);
        ActivityHelper.setup(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Positions outside the playlist get no entries.
        int position = adapterMenuInfo.position + listOffset;
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(audioItem.getTitle());
            // The raw row position is the item id; onContextItemSelected adds listOffset back.
            menu.add(MENU_INFO, adapterMenuInfo.position, 0,R.string.audio_context_menu_track_info);
        }
        // The ringtone entry also needs telephony, matching the check in setAsRingtone.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_SET_AS_RINGTONE, adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_SET_AS_NOTIFICATON, adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_SET_AS_ALARM, adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_SHARE, adapterMenuInfo.position, 0,
                   R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the dialogs by id; their contents are filled in onPrepareDialog. Cancelling the
     * progress dialog goes to TaskCancelListener, and the info dialog's OK and cancel go to its
     * own listeners.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DATA_CONNECTION_DIALOG:
                dialog = DialogHelper.createDialog(this);
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogClickListener(this))
                         .setOnCancelListener(new DialogCancelListener(this)).create();
                break;
            case GETTING_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new TaskCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built once when the menu is created, from the playback state at that
        // moment.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu);

        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu
                    .findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AnalyticsLifecycle.onDestroy(this);
        super.onDestroy();

        // The info task is cancelled with interruption, and the item and service reference are
        // dropped.
        if (trackInfoLoaderTask != null) {
            trackInfoLoaderTask.cancel(true);
            trackInfoLoaderTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Clears both background drawables before releasing the view field.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows become playlist indexes through listOffset, and a negative index is ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play",
                    "Audio63144");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The position is saved first because updateListView, run when the expansion
                // result arrives, scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh",
                        "Audio63144");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Uses the service's current index only when it holds this playlist, and -1
                    // otherwise. An index that isValidIndex rejects falls through to the
                    // no-current-track toast. setSelection subtracts listOffset to get back a row.
                    int index = isPlayingThisPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1;
                    if (playlist.isValidIndex(index)) {
                        getListView().setSelection(index - listOffset);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (result || ActionBarHelper.handleOptionsItem(this, item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AnalyticsLifecycle.onPause(this);
        super.onPause();

        // Each pause saves the list position and player state for the next updateListView.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For TRACK_INFO_DIALOG, each field is filled, and a field with no value hides its heading,
     * line and text. For GETTING_INFO_DIALOG, a loader is started for trackInfoItem: a stream-info
     * task for live streams, an asset metadata task for packaged files, and a remote task for
     * other URIs.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title still shows the no-title text instead of hiding the row.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // The artist, album, year, shoutcast and description sections below repeat the
                // same show-or-hide pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                  line = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null)
                   heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) { 
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null
                        || trackInfoShoutcast.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription == null
                        || trackInfoDescription.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new ScrollRunnable(this, scrollView));
                    }
                }

            }

        } else if (id == GETTING_INFO_DIALOG) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
               if (audioItem.getTrackType().isLiveStream()) {
                    StreamInfoCallback streamInfoCallback = new StreamInfoCallback(
                           this, audioItem);
                    RemoteTrackInfoTask2 infoTask = new RemoteTrackInfoTask2(
                            streamInfoCallback);
                    trackInfoLoaderTask = infoTask;
                    infoTask.execute(new String[] { audioItem.getUri() });
                } else {
                    MetadataCallback metadataCallback = new MetadataCallback(
                            this, audioItem);

                        if (audioItem.isAsset()) {
                        MetadataLoadTask loadTask = new MetadataLoadTask(
                                metadataCallback);
                        trackInfoLoaderTask = loadTask;
                        try {
                          String trackURI = audioItem.getUri();
                            // A folder "music" and URI "a.mp3" open the asset "music/a.mp3". The
                            // playlist is still null while it loads after a restart.
                            String playlistFolder = (playlist != null ? playlist.getFolder() : null);

                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                trackURI = playlistFolder
                                        + "/"
                                        + trackURI;
                            }

                            // openFd throws IOException for a missing asset, and also for an asset
                            // stored compressed in the package. The catch clears the task and item
                            // and posts an error for the item.
                            loadTask.execute(new AssetFileDescriptor[] { getAssets()
                                .openFd(trackURI) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoaderTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ErrorInfoRunnable(
                              this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(
                                metadataCallback);
                        trackInfoLoaderTask = trackInfoTask;
                        trackInfoTask.execute(new String[] { audioItem.getUri() });
                    }
                }
            } else {
                // With no item, an error toast is posted and an analytics event records it.
                if (uiHandler != null)
                    uiHandler.post(new TrackInfoErrorToast(this));
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }

        } else if (id == DATA_CONNECTION_DIALOG) {
            DialogHelper.prepareDialog(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu items matching the stored shuffle and repeat modes
        // are checked.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                PlayOrder shuffleMode = getShuffleMode();
                boolean shuffleOn = shuffleMode != PlayOrder.SEQUENTIAL;
                MenuItem checkedItem = shuffleModeMenu
                        .findItem(shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                       menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                       break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                MenuItem repeatMenuItem = repeatModeMenu.findItem(menuItemId);
                if (repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. EXPANDED starts a new expansion,
        // SAVED reloads the file with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AnalyticsLifecycle.onRestart();

            PlaylistStatus playlistStatus = Audio63144_PlaylistManager
                  .getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long playlistMaxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(playlistMaxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Stored only; onResume applies it to the list.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            ListView listView = getListView();
            if (listView != null)
                listView.onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        AnalyticsLifecycle.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ListView listView = getListView();
        // Also kept in the field, so a resume without recreation applies this state again.
        savedListState = listView.onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Only an open info dialog saves its scroll offset; otherwise none is written and onCreate
        // reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Connects the screen: it binds AudioService once per start, binds AudioCacheService,
     * registers the three receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLifecycle.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.updateTheme(actionBar, themeId);

        playbackSource = PodcastPreferences
                .getPlaybackSource(this);
        // bindRequested stays set until onStop, so a bind started by playTrack is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent carries PLAYER_TYPE 0, the same extra the play button sends.
            Intent intent = new Intent("com.obleno.aghani.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.obleno.aghani.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);

        }
        bindService(new Intent(this, AudioCacheService.class),
                audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obleno.aghani.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.obleno.aghani.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.obleno.aghani.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obleno.aghani.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63144$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obleno.aghani.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obleno.aghani.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63144$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.obleno.aghani.Audio63144.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63144$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Runs with whatever service is already set. Before the connection arrives, audioService
        // is null and the bar is disabled.
        updateSeekBar();

        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio63144_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds when bound or a bind is pending, and resets bindRequested so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound without a bound check, matching the unconditional bind in
        // onStart.
        unbindService(audioCacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        AnalyticsLifecycle.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}

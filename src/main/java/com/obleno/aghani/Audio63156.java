/*
 * Shows one playlist of tracks in a list and controls playback through a bound AudioService, with
 * a bound AudioCacheService for downloads and stored progress. onCreate builds the playlist from
 * resource arrays, or, for an expandable playlist, asks Audio63156_PlaylistManager to load a saved
 * JSON copy; that reply arrives at Audio63156$PlaylistManagerReceiver. Service state reaches the
 * screen through Audio63156$AudioServiceReceiver. Both services and the three receivers are bound
 * or registered in onStart and released in onStop. Shuffle and repeat settings live in a shared
 * preferences file and are pushed to both the local playlist and the service's playlist.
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
import android.text.format.DateUtils;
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

public class Audio63156
    extends SherlockListActivity
    implements View.OnClickListener
{
    private static boolean loggingEnabled = true;
    /**
     * The playlist shown in the list. The playlist manager receiver replaces it on PLAYLIST_LOADED
     * and PLAYLIST_EXPANDED. isSamePlaylist compares it with the service's playlist to decide
     * whether the controls act on the service or only on this copy.
     */
    Playlist playlist;
    TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Started by blinkCurrentTime while paused and stopped by showCurrentTime.
     */
    ProgressUpdater2 currentTimeBlinker = new ProgressUpdater2(new BlinkRunnable(this));
    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper, and onStart and the share
     * text reuse that value.
     */
    int themeId = -1;
    /**
     * Null until the playback connection supplies the service, and set back to null in onDestroy.
     * Callers check it for null before use.
     */
    AudioService audioService;
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    private Toast toast = null;
    AudioCacheService cacheService;
    /**
     * serviceBound and bindingService together keep onStart and playTrack from binding the
     * playback service twice. onStop unbinds when either is set and clears both.
     */
    boolean cacheServiceBound;
    boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * These switches gate the context menu entries and their handlers; all start true and no code
     * in this class changes them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring its provider.
     */
    private boolean showShareAction = true;
    /**
     * Added to a list position to get a playlist index, and subtracted when jumping to a playlist
     * index. It is never assigned, so it stays 0; for example, row 3 maps to track 3.
     */
    private int listOffset;
    /**
     * Created by refreshCacheState and cancelled and dropped in onStop.
     */
    private PlaybackCacheRefreshTask cacheRefreshTask;
    PlaylistLoadTask loadTask;
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info dialog 3 is fetching. It is saved as GettingTrackInfo so a recreated
     * activity can resume the fetch, and it is cleared when opening an asset fails and in
     * onDestroy.
     */
    AudioItem pendingItem;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show expanding progress that came before the refresh menu item
     * existed, so onCreateOptionsMenu can replay it. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is expanded by the playlist manager rather than built directly. It
     * controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private Audio63156$AudioServiceReceiver audioReceiver;
    private Audio63156$SetRingtoneReceiver ringtoneReceiver;
    private Audio63156$PlaylistManagerReceiver playlistManagerReceiver;
    private static UpNavigationChecker upNavigationChecker = new UpNavigationChecker();
    /**
     * Created on the thread that builds the activity. The track-info fallback and failure
     * runnables are posted here so they run after onPrepareDialog returns.
     */
    private final Handler handler = new Handler();
    boolean showTimeOnNextBlink = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private View trackInfoView;
    SeekBar seekBar;
    /**
     * List scroll state kept from onRestoreInstanceState until onResume, where it is applied once
     * and cleared.
     */
    private Parcelable listState;
    private int rotation = -1;
    /**
     * Set in onRetainNonConfigurationInstance and cleared on every onPause.
     */
    private boolean retainingInstance;
    private ImageView backgroundImage;

    /**
     * Builds the screen. It inflates the controls, wires the buttons to onClick, applies the
     * theme, and restores track-info and title state. It then either builds the playlist at once
     * or asks the playlist manager to load it. When the manager is already loading or expanding,
     * the playlist step is skipped and only the expanding indicator is restored, because the
     * manager's reply will supply the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls are inflated before any button lookup below, so findViewById can reach
        // play, pause, prev, next and the indicators inside them.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id set in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls != null) {
                TextView trackTitle = (TextView) controls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // Any IllegalArgumentException from parsing leaves the color set by the
                        // layout.
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // Don't change track title color...
                    }
                }
            }
            else {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks keep a view already found. updatePlayPauseButtons looks these buttons up
        // the same lazy way.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        Analytics.init(this);

        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // ActionBarHelper is told, through upNavigationChecker, whether the home button acts
            // as up for this screen.
            ActionBarHelper.setupActionBar(actionBar, false, upNavigationChecker.shouldUseHomeAsUp(this,
                    "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        final ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio63156_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        boolean restoringTrackInfo = false;
        // Track-info fields and the title come back from the bundle before the playlist logic
        // below, because restoringTrackInfo changes the maximum age of the load request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown right away, before the playback service has
                // connected.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared before either updateList call below, so building the list here never starts
        // track 0 by itself.
        needsInitialSelection = false;
        // When the manager is idle, the playlist is set up now. Otherwise the pending LOAD or
        // EXPAND reply arrives through the playlist manager receiver.
        if (!Audio63156_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63156_track_types,
                    R.array.Audio63156_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist file up to one day old is requested. When track info is being
                // restored, 0 is passed instead.
                long maxAgeMillis = (showingTrackInfo || restoringTrackInfo)?0:DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // Non-expandable case: the playlist is built at once from the four resource
                // arrays, with the stored play order and repeat mode, and shown.
                PlaylistBuilder builder = new PlaylistBuilder(this)
                        .setPlaylistId("Audio63156/playlist_469571_503402_63156")
                        .setTracks(this,
                                R.array.Audio63156_track_files,
                                R.array.Audio63156_track_titles,
                                R.array.Audio63156_track_descriptions,
                                R.array.Audio63156_track_types)
                        .setExpansionMode(ExpansionMode.AUTOMATIC)
                        .setPlayOrder(getPlayOrder())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClassName(getClass().getName());
                playlist = builder.build();
                updateList(listView);
            }
        }
        else {
            // On a fresh start the expandable flags are computed here; after recreation they
            // already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63156_track_types,
                        R.array.Audio63156_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63156_PlaylistManager.isExpanding(this)) {
                // If the menu isn't created yet, showExpanding only sets progressPending, and
                // onCreateOptionsMenu shows the spinner later.
                showExpanding();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsLifecycle.onCreate(this);
        ActivityHelper.setup(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Inflates the options menu, gives the share provider a share intent built from the current
     * track, and keeps the refresh item only when needRefreshAction is set. The menu can be
     * created after an expansion began, so a pending progress request is replayed here;
     * showExpanding now finds refreshItem and clears progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The intent is built once here, so the share provider offers the text for the
                    // track current at menu creation.
                    Intent shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showExpanding();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Track-info dialog contents, filled by the track-info callbacks, shown by onPrepareDialog for
     * dialog 2, and saved under the TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle. The receivers compare it with no_track, and it is saved
     * as StatusText.
     */
    String statusText;
    /**
     * Whether dialog 2 should show the stored track info; onPrepareDialog fills the fields only
     * when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Checks the submenu items that match the stored play order and repeat mode each time the menu
     * is shown. Any order other than SEQUENTIAL checks shuffle-on. A repeat mode outside the three
     * cases leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                int id = R.id.shuffle_mode_on;
                PlayOrder playOrder = getPlayOrder();
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = modeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat mode
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = modeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles this screen's menu items. A result of false passes the item first to ActionBarHelper
     * and then to the superclass. The shuffle items apply their order and still return false, so
     * they also reach those handlers. The repeat items do the same only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                AudioService service = audioService;
                if (service != null) {
                    Intent serviceCommand = new Intent(service.getStopAction(), null,
                            this, service.getClass());
                    startService(serviceCommand);
                }
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first, because updateList restores it from the same
                // preference keys when the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                // Logged twice: once with this screen's label and once with no label.
                Analytics.trackEvent("Audio", "Refresh", "Audio63156");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                applyPlayOrder(PlayOrder.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                applyPlayOrder(PlayOrder.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // The index is read from the service's playlist, not the local one. -1 stands
                    // for no playlist on the service, and the list selection subtracts listOffset
                    // to get back to a row.
                    int index = isServicePlayingPlaylist() ? audioService.getPlaylist().getCurrentIndex() : -1;
                    if (playlist.isValidIndex(index)) {
                        getListView().setSelection(index - listOffset);
                        // This break skips the no-current-track toast below.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            if (ActionBarHelper.handleOptionsItem(this, item)) {
                result = true;
            }
            else {
                if (super.onOptionsItemSelected(item)) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        AnalyticsLifecycle.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Creates three dialogs. Dialog 2 is the track info view with OK and cancel listeners, dialog
     * 3 is an indeterminate progress dialog while info loads, and dialog 0 comes from
     * DialogHelper. Their contents are set in onPrepareDialog, which runs before every showing,
     * not only the first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can find the fields
                // and scroll view inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogOkListener2(this)).
                    setOnCancelListener(new DialogCancelListener3(this)).
                    create();
                break;
            }
            case 3: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling this dialog is handled by CancelTaskDialogListener, which is shown the
                // activity.
                trackInfoDialog.setOnCancelListener(new CancelTaskDialogListener(this));
                break;
            }
            case 0:
                dialog = DialogHelper.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, it fills the title and shows each optional field, with its heading and divider
     * line, only when its text is non-empty. For dialog 3, it starts the info fetch for
     * pendingItem: live streams through RemoteTrackInfoTask2, assets through MetadataLoadTask on a
     * file descriptor, and other tracks through RemoteTrackInfoTask. Each started task is stored
     * in trackInfoTask so onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // When showingTrackInfo is false, dialog 2 keeps whatever its fields held before.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackInfoTitleField = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleField != null) {
                    // An empty title shows the no-title string instead of hiding the row, unlike
                    // the other fields, which are hidden when empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleField.setText(trackInfoTitle);
                    }
                    else {
                        String unknown = getString(R.string.track_has_no_title);
                        trackInfoTitleField.setText(unknown);
                    }
                }

                // heading and line are reused for each field in turn; each block below toggles one
                // field's text, heading and divider together.
                View heading = null;
                View line = null;

                TextView trackInfoArtistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistField != null) {
                        trackInfoArtistField.setText(trackInfoArtist);
                        trackInfoArtistField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistField != null) {
                        trackInfoArtistField.setVisibility(View.GONE);
                    }
                }

                TextView trackInfoAlbumField = (TextView) trackInfoView.findViewById(R.id.album_text);
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumField != null) {
                        trackInfoAlbumField.setText(trackInfoAlbum);
                        trackInfoAlbumField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumField != null) {
                        trackInfoAlbumField.setVisibility(View.GONE);
                    }
                }

                TextView trackInfoYearField = (TextView) trackInfoView.findViewById(R.id.year_text);
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearField != null) {
                        trackInfoYearField.setText(trackInfoYear);
                        trackInfoYearField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoYearField != null) {
                        trackInfoYearField.setVisibility(View.GONE);
                    }
                }

                TextView trackInfoShoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastField != null) {
                        trackInfoShoutcastField.setText(trackInfoShoutcast);
                        trackInfoShoutcastField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastField != null) {
                        trackInfoShoutcastField.setVisibility(View.GONE);
                    }
                }

                TextView trackInfoDescriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionField != null) {
                        trackInfoDescriptionField.setText(trackInfoDescription);
                        trackInfoDescriptionField.setVisibility(View.VISIBLE);

                        // The scroll is posted rather than done now, so it runs once the newly set
                        // description has been laid out in the scroll view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollRunnable2(this, scrollView));
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionField != null) {
                        trackInfoDescriptionField.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use RemoteTrackInfoTask2 with PlaybackTrackInfoCallback; other
                // tracks use TrackInfoCallback2 with a task that depends on where the file lives.
                if (item.getTrackType().isLiveStream()) {
                    PlaybackTrackInfoCallback taskListener = new PlaybackTrackInfoCallback(this, item);
                    RemoteTrackInfoTask2 trackInfoUriTask = new RemoteTrackInfoTask2(taskListener);
                    trackInfoTask = trackInfoUriTask;
                    trackInfoUriTask.execute(item.getUri());
                }
                else {
                    TrackInfoCallback2 taskListener = new TrackInfoCallback2(this, item);
                    if (item.isAsset()) {
                        MetadataLoadTask trackInfoTaskAsset = new MetadataLoadTask(taskListener);
                        trackInfoTask = trackInfoTaskAsset;
                        try {
                            String assetPath = item.getUri();
                            final String folder = (playlist != null ? playlist.getFolder() : null);
                            // Assets are opened relative to the playlist folder. For example,
                            // folder "songs" and uri "a.mp3" open "songs/a.mp3". A null or empty
                            // folder, as while the playlist still loads after a restart, uses the
                            // uri as is.
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException when no asset exists at the built path.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            trackInfoTaskAsset.execute(assetFd);
                        }
                        catch (IOException e) {
                            // On failure the task and pending item are cleared, and
                            // TrackInfoFallbackRunnable is posted for the same item, so it runs
                            // after this method returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask trackInfoTaskUrl = new RemoteTrackInfoTask(taskListener);
                        trackInfoTask = trackInfoTaskUrl;
                        trackInfoTaskUrl.execute(item.getUri());
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch: the failure runnable is posted
                // and the event is logged.
                if (handler != null) {
                    handler.post(new TrackInfoFailureRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == 0) {
            // Dialog 0 is refreshed through DialogHelper each time it is shown.
            DialogHelper.prepareDialog(dialog);
        }
    }

    /**
     * Binds the playback service unless already bound or binding, binds the cache service, and
     * registers each of the three receivers that isn't yet registered; onStop undoes each step.
     * The playback bind intent carries the START action and PLAYER_TYPE 0. refreshSeekBar runs
     * last so the seek bar reflects the service kept from an earlier connection, if any.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsLifecycle.onStart(this);

        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        if (!serviceBound && !bindingService) {
            // Set before bindService so a second onStart or playTrack before the connection
            // completes doesn't bind again.
            bindingService = true;
            Intent bindIntent = new Intent("com.obleno.aghani.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.obleno.aghani.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for the screen's visible life; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // The filter lists the actions sent by the playback service; the receiver acts on
            // STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
            IntentFilter intentFilter = new IntentFilter("com.obleno.aghani.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obleno.aghani.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obleno.aghani.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obleno.aghani.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio63156$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.obleno.aghani.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.obleno.aghani.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63156$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Replies from Audio63156_PlaylistManager, sent in response to the LOAD, EXPAND and
            // SAVE requests made by this class.
            IntentFilter filter = new IntentFilter("com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obleno.aghani.Audio63156.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63156$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshSeekBar();

        Analytics.startSession(this, "Audio");
    }

    /**
     * On coming back from stopped, an expandable playlist is refreshed according to the manager's
     * saved status. EXPANDED starts a new expansion, SAVED reloads the file if it is at most a day
     * old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AnalyticsLifecycle.onRestart();
            PlaylistStatus playlistStatus = Audio63156_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    /**
     * Applies the list scroll state saved before recreation once, then drops it so later resumes
     * keep the user's scrolling.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AnalyticsLifecycle.onResume(this);
    }

    @Override
    protected void onPause() {
        AnalyticsLifecycle.onPause(this);

        super.onPause();

        // Saves the scroll position and current track on every pause, so updateList can restore
        // them later.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Saves the playlist file unless the manager is already saving or expanding, and cancels the
     * cache refresh. It then unbinds both services and unregisters the receivers, so onStart can
     * repeat each step, and drops the cached title and seek bar views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio63156_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bound or pending binding is unbound, and both flags are reset, so the next onStart
        // binds again.
        if (serviceBound || bindingService) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingService = false;
        }
        // Unbound on every stop, matching the unconditional bind in onStart.
        unbindService(cacheConnection);

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView null, the next refreshSeekBar fetches the title from the service
        // again, and setTrackTitle looks the view up anew.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a spinner request doesn't outlive the visible screen.
        hideExpanding();

        AnalyticsLifecycle.onStop(this);
        Analytics.endSession(this);
    }

    /**
     * Cancels any running track-info fetch and clears the item it was for. It also drops the
     * service reference and clears both drawables on the background image so the view no longer
     * holds them.
     */
    @Override
    protected void onDestroy() {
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
     * Saves the list scroll state, the pending track-info item, the dialog contents and scroll
     * offset, the expansion flags and the title. onCreate and onRestoreInstanceState read the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 shows track info; otherwise the
        // previous trackInfoScrollY is not rewritten.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept in the field rather than applied now; onResume applies it after the list has its
        // adapter.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the tapped row to a playlist index with listOffset and plays that track. A negative
     * index is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio63156");
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles context menu choices by group id; the item id carries the list row, which becomes a
     * playlist index by adding listOffset. Groups 1 to 3 set a ringtone type and 4 shares. Group 6
     * opens track info, 11, 12, 13 and 19 manage the download cache, and 18 zeroes saved progress.
     * Groups 14 and 15 play the track, 16 pauses and 17 stops. Unmatched groups and an item id of
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed = false;

        int groupId = item.getGroupId();
        int pos = item.getItemId();
        // An item id of -1 carries no row, so the item is left to the superclass.
        if (pos != -1) {
            processed = true;
            // Adjust for header
            pos += listOffset;
            Intent cacheIntent;
            switch (groupId) {
                case 1:
                    // The second argument is the ringtone type, matching ringtoneTypeName.
                    if (allowRingtone) {
                        setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (allowShare) {
                        String message = null;
                        final Playlist playlist = this.playlist;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                message = buildTrackText(audioItem);
                                if ((message != null) && (message.length() == 0)) {
                                    // If there's no track text, at least indicate the theme
                                    String themeName = ActionBarHelper.getTitle(this, themeId);
                                    message = getString(R.string.listening_to,
                                            themeName);
                                }
                            }
                            else {
                                String errorMessage =
                                    getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // When the item or playlist was missing, message stays null and only the
                        // error toast is shown.
                        if (message != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Dialog 3's onPrepareDialog reads pendingItem to start the fetch, so
                            // it must be set before showDialog.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;
                        // For the track the service is on, playback is rewound to 0 with
                        // auto-resume off, and the cached progress is zeroed if the cache service
                        // is bound. For any other track only the cached progress is zeroed, and
                        // only when the cache service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(pos), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(pos), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ((audioItem != null) && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            // Live streams and non-downloadable items are skipped. A bound cache
                            // service downloads directly; otherwise a DOWNLOAD intent starts it
                            // with the uri. Group 11 passes true as the third download argument
                            // and as AUTOPLAY, while group 12 passes false for both.
                            AudioCacheService cacheService = this.cacheService;
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                cacheIntent =
                                    new Intent("com.obleno.aghani.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obleno.aghani.extra.FROM_URI",
                                    audioItem.getUri());
                                cacheIntent.putExtra("com.obleno.aghani.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio63156");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ((audioItem != null) && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            AudioCacheService cacheService = this.cacheService;
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                cacheIntent =
                                    new Intent("com.obleno.aghani.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obleno.aghani.extra.FROM_URI",
                                    audioItem.getUri());
                                cacheIntent.putExtra("com.obleno.aghani.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; unlike downloading, there is
                        // no intent fallback when it isn't bound.
                        AudioCacheService cacheService = this.cacheService;
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(pos);
                    Analytics.trackEvent("Audio", "Play", "Audio63156");
                    break;
                case 15:
                    playTrack(pos);
                    Analytics.trackEvent("Audio", "Play", "Audio63156");
                    break;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; otherwise nothing happens.
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // As with downloads, a DELETE intent starts the cache service when it
                            // isn't bound.
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.getUri());
                            }
                            else {
                                cacheIntent =
                                    new Intent("com.obleno.aghani.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obleno.aghani.extra.FROM_URI",
                                    audioItem.getUri());
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    processed = false;
                    break;
            }
        }

        if (!processed) {
            if (super.onContextItemSelected(item)) {
                processed = true;
            }
        }

        return processed;
    }

    /**
     * Adds entries for the long-pressed row, and only for rows with a valid playlist index. Track
     * info is added when the item exists; ringtone, notification, alarm and share are added when
     * allowed, with ringtone also needing telephony. Each entry uses info.position, the raw row,
     * as its item id, and onContextItemSelected adds listOffset to it again.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        position += listOffset;
        final Playlist playlist = this.playlist;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone && hasTelephony()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotification) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise it is false only for
     * PHONE_TYPE_NONE, such as a device without phone hardware.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Sets the local current index, hands the playlist to the service, and sends a play command
     * carrying TRACK_INDEX. The item is read from the list adapter at the same position, so an
     * adapter must already be set. Nothing is sent when that item or the service is missing.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final ListAdapter adapter = getListAdapter();
        final AudioItem item = (AudioItem) adapter.getItem(position);
        AudioService service = audioService;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.refreshPlaylist();
            service.setAutoResume(false);
            Intent serviceCommand = new Intent(service.getPlayAction(), null,
                    this, service.getClass());
            serviceCommand.putExtra("com.obleno.aghani.extra.TRACK_INDEX", position);
            startService(serviceCommand);
            // Clearing the view makes the next refreshSeekBar copy the service's now-playing text
            // into the title.
            trackTitleView = null;
            // When not bound, the play intent itself is used for binding, and bindingService
            // blocks a second bind from onStart. When already bound, the seek bar is refreshed at
            // once.
            if (!serviceBound) {
                bindingService = true;
                bindService(serviceCommand, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Sends each control click to the service. For prev and next, when the service holds another
     * playlist, only the local playlist moves. Play hands over the local playlist and starts from
     * its current index, or 0 with no playlist. Shuffle toggles between SEQUENTIAL and SHUFFLE.
     * Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                AudioService service = audioService;
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.refreshPlaylist();
                    Intent serviceCommand = new Intent(service.getPlayAction(), null,
                            this, service.getClass());
                    final Playlist playlist = this.playlist;
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceCommand.putExtra("com.obleno.aghani.extra.TRACK_INDEX", trackIndex);
                    serviceCommand.putExtra("com.obleno.aghani.extra.PLAYER_TYPE", 0);
                    startService(serviceCommand);
                    Analytics.trackEvent("Audio", "Play", "Audio63156");
                }
            }
            else if (id == R.id.pause) {
                AudioService service = audioService;
                if (service != null) {
                    Intent serviceCommand = new Intent(service.getPauseAction(), null,
                            this, service.getClass());
                    startService(serviceCommand);
                }
            }
            else if (id == R.id.stop) {
                AudioService service = audioService;
                if (service != null) {
                    Intent serviceCommand = new Intent(service.getStopAction(), null,
                            this, service.getClass());
                    startService(serviceCommand);
                }
            }
            else if (id == R.id.prev) {
                // isServicePlayingPlaylist is true only with a non-null audioService, so service
                // is non-null on this path.
                if (isServicePlayingPlaylist()) {
                    AudioService service = audioService;
                    Intent serviceCommand = new Intent(service.getPreviousAction(), null,
                            this, service.getClass());
                    startService(serviceCommand);
                }
                else {
                    // Without the service on this playlist, prev and next only move the local
                    // current index and redraw the list; nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    AudioService service = audioService;
                    Intent serviceCommand = new Intent(service.getNextAction(), null,
                            this, service.getClass());
                    startService(serviceCommand);
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                PlayOrder playOrder = getPlayOrder();
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    applyPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. With no title, the uri
     * is used, or an empty string. With a title, any artist, album and year follow in parentheses,
     * joined by commas, and a link-shareable item appends its uri. For example, title Song with no
     * artist, album A and year Y gives Song (A, Y). A null item yields listening_to with an empty
     * string.
     */
    private String buildTrackText(AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.getTitle();
            if ((message == null) || (message.length() == 0)) {
                String uri = item.getUri();
                if ((uri != null) && (uri.length() > 0)) {
                    message = item.getUri();
                }
                else {
                    message = "";
                }
            }
            else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    message = message + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isLinkShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Checks that external storage is mounted, the index is valid, the track isn't a live stream
     * and, for TYPE_RINGTONE only, that the device has telephony. It then starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * its own toast instead.
     */
    private void setAsRingtone(int pos, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(pos)?playlist.getItem(pos):null;
                if (audioItem != null) {
                    if (audioItem.getTrackType().isLiveStream()) {
                        String name = ringtoneTypeName(ringtoneType);
                        String message =
                            getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obleno.aghani.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.obleno.aghani.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.obleno.aghani.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                    else {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String name = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display names used in the live-stream and no-storage toasts of setAsRingtone.
     */
    private String ringtoneTypeName(int ringtoneType) {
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
                // Any other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }
    /**
     * The same connection objects must be passed to unbindService in onStop as to bindService in
     * onStart and playTrack.
     */
    private ServiceConnection playbackConnection = new PlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    /**
     * Posted on the seek bar by refreshSeekBar, one second ahead, while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);

    /**
     * One pass of the cache-state refresh, started when the cache service connects. onStop
     * cancels it.
     */
    void refreshCacheState() {
        cacheRefreshTask = new PlaybackCacheRefreshTask();
        cacheRefreshTask.owner = this;
        cacheRefreshTask.execute();
    }

    /**
     * Stores the first visible row and its top offset in pixels. For example, row 5 scrolled 12 px
     * out of view gives listIndex 5 and listTop -12. It also stores the playlist's player state
     * and current index when there is a playlist. commit writes synchronously before returning.
     */
    private void savePosition() {
        int position = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        // updateList reads the same keys.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putInt("listIndex", position);
                ed.putInt("listTop", top);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Pause shows only when isPlaying is true and the service
     * holds this playlist; for example, isPlaying true while the service plays another playlist
     * still shows play.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's playlist is the same as the local one, per isSamePlaylist, and false
     * when either is null. It doesn't check whether the service is actually playing.
     */
    final boolean isServicePlayingPlaylist() {
        boolean isOurPlaylist = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isOurPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }

        return isOurPlaylist;
    }

    /**
     * True only for a non-empty uri whose cache file path, from the bound cache service, exists on
     * disk; false whenever the cache service isn't bound.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Carries the service's current track over into the given playlist and hands it to the service.
    void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // The equality test uses the field this.playlist, while the index is written to
                // the argument; the playlist manager receiver passes the same object for both.
                // When they are equal, index matching is skipped and only the player state is
                // copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A different playlist returns before setPlaylist, so the service keeps
                        // its own playlist and the argument is left unchanged.
                        return;
                    }
                    // The service's index is trusted only if the item at it matches the service's
                    // current item. Otherwise that item is looked up in the given playlist, first
                    // with indexOf and then by uri. For example, a stale index 3 whose item now
                    // sits at 5 makes 5 the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index still -1 after the lookups leaves the playlist's current index as
                    // it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.setPlayerState(audioService.getState());
            }
            // Also reached when the service has no playlist, so the given playlist becomes the
            // service's playlist.
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
        }
    }

    void showCurrentTime() {
        // The pause blinking stops and the time stays visible, once setCurrentTime has found
        // timeCurrentView.
        if (currentTimeBlinker != null && timeCurrentView != null) {
            currentTimeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void blinkCurrentTime() {
        // While paused, the current time blinks.
        if (currentTimeBlinker != null) {
            currentTimeBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar and time text, looking the seek bar up again if onStop dropped it.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Any order other than SHUFFLE shows the shuffle-off icon.
     */
    void updateShuffleIndicator(PlayOrder order) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, reshuffling for SHUFFLE,
     * then updates the icon, stores the order and toasts a non-empty message. After the local
     * shuffle, the service's playlist is reshuffled only if there is no local playlist or
     * hasSameOrder says its order differs.
     */
    private void applyPlayOrder(PlayOrder playOrder, String message) {
        final Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService service = audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                if ((playlist == null) ||
                    !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playOrder);
        // Stored as PLAYLIST_MODE in the shared file that getPlayOrder reads, so the choice
        // applies to later playlist builds.
        SharedPreferences preferences =
            getSharedPreferences("com.obleno.aghani.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Any mode outside the three cases shows the repeat-off icon.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then updates the icon, stores
     * REPEAT_MODE in the shared file, and toasts a non-empty message.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences =
            getSharedPreferences("com.obleno.aghani.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused; each call only replaces its text and shows it again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF; valueOf throws if a
     * stored name matches no constant. valueOf never returns null, so the fallbacks to the
     * playlist, the service or OFF apply only when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences =
            getSharedPreferences("com.obleno.aghani.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL; the fallbacks
     * apply only when getSharedPreferences returns null.
     */
    final PlayOrder getPlayOrder() {
        PlayOrder playOrder = null;

        SharedPreferences preferences =
            getSharedPreferences("com.obleno.aghani.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE",
                PlayOrder.SEQUENTIAL.name());
            playOrder = PlayOrder.valueOf(name);
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * The view is looked up lazily and kept; a missing view makes the call do nothing.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when no view is found, so the title is still saved as StatusText
     * and restored in onCreate.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the seek bar on each call and enables it only when the service holds this playlist.
     * A prepared service sets the max to its duration, the progress and current time to its
     * position, and the total time to its duration, using 0:00 where either is -1. While it plays,
     * progressRunnable is posted one second ahead. The method also fills the title when
     * trackTitleView was dropped, installs a seek listener, and syncs the play/pause buttons.
     */
    final void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = false;
            if ((audioService != null) && isServicePlayingPlaylist()) {
                enabled = true;
            }

            if (enabled) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // trackTitleView is null after onStop or playTrack, so the service's
                    // now-playing text is copied in only then.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // An unprepared service leaves the progress at 0 and doesn't start
                    // progressRunnable.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts an indeterminate progress view on the refresh item. If the menu hasn't been created
     * yet, it sets progressPending instead, so onCreateOptionsMenu applies it later.
     */
    private void showExpanding() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no refresh item, so a later menu creation shows no
     * spinner.
     */
    final void hideExpanding() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Builds a playlist with the fixed id, order, repeat mode and owner but no tracks, and
     * publishes it as the manager's current playlist. It then starts the manager's EXPAND action
     * with the four resource array ids, the JSON file name and save-after-expanding set. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR at the playlist manager receiver.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.obleno.aghani.Audio63156.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio63156_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this)
                .setPlaylistId("Audio63156/playlist_469571_503402_63156")
                .setExpansionMode(ExpansionMode.AUTOMATIC)
                .setPlayOrder(getPlayOrder())
                .setRepeatMode(getRepeatMode())
                .setOwnerClassName(getClass().getName());
        final Playlist playlist = builder.build();
        if (playlist != null) {
            Audio63156_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio63156_track_files);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio63156_track_titles);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio63156_track_descriptions);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio63156_track_types);
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", "Audio63156_playlist.json");
            intent.putExtra("com.obleno.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showExpanding();
        }
        else {
            // If the builder returns no playlist, nothing is sent to the manager and the list is
            // redrawn with the existing playlist.
            String message = getString(R.string.unable_to_expand_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Asks the manager to LOAD the JSON file if it is no older than maxAgeMillis; onCreate and
     * onRestart pass DateUtils.DAY_IN_MILLIS, or 0 while track info is being restored. The reply
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.obleno.aghani.Audio63156.PlaylistManager.action.LOAD",
                null, this, Audio63156_PlaylistManager.class);
        intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", "Audio63156_playlist.json");
        intent.putExtra("com.obleno.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so this.playlist is published as the manager's
     * current playlist before SAVE starts.
     */
    final void savePlaylistFile() {
        Intent intent = new Intent("com.obleno.aghani.Audio63156.PlaylistManager.action.SAVE",
                null, this, Audio63156_PlaylistManager.class);
        intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", "Audio63156_playlist.json");
        Audio63156_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards swaps its playlist; any adapter
     * already set must be a PlaylistAdapter, since it is cast. It then restores the scroll
     * position written by savePosition, which is row 0 at offset 0 when none was saved.
     */
    void updateList(ListView list) {
        if (list != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio63156);
                this.setListAdapter(adapter);
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(position, top);
            }

            // When needsInitialSelection is set, track 0 starts if the service is idle, or if it is
            // active on a different playlist. The flag is then cleared.
            if (needsInitialSelection && (playlist != null) && (audioService != null)) {
                AudioService service = audioService;

                boolean isThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                // For example, an idle service starts track 0 whatever playlist it holds, while a
                // stopped service already on this playlist starts nothing.
                if (service.isIdle()) {
                    playTrack(0);
                }
                else if (service.isStopped() && !isThisPlaylist) {
                    playTrack(0);
                }
                needsInitialSelection = false;
            }
        }
    }

    /**
     * Read by updateList to decide whether to start track 0; onCreate and updateList both set it
     * to false.
     */
    boolean needsInitialSelection;

    /**
     * When the service is prepared, it uses the service's now-playing text unless that text is
     * no_track, and appends the current item's uri if the item is link-shareable. Without a
     * prepared service, it uses buildTrackText for the local current item. If the message is still
     * empty, it names the theme title through listening_to.
     */
    private Intent createShareIntent() {
        String message = "";
        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, trackTitle);
            }
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isLinkShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.getUri();
                }
            }
        }
        else {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                int index = currentPlaylist.getCurrentIndex();
                if (index != -1) {
                    final AudioItem item = currentPlaylist.getCurrentItem();
                    message = buildTrackText(item);
                }
            }
        }
        if (message.length() == 0) {
            String theme = ActionBarHelper.getTitle(this, themeId);
            message = getResources().getString(R.string.listening_to, theme);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, message);

        return intent;
    }
}

package com.obleno.aghani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for loading, expanding and saving a Playlist on a background thread.
 * Use startService with action ACTION_LOAD to load the specified playlist.
 * The filename of the playlist to load is specified in the extra EXTRA_FILENAME.
 */
public class Audio63149_PlaylistManager extends IntentService {

    /**
     * The status file name carries this class's own prefix, so each manager keeps its persisted
     * status apart from the other's.
     */
    private static final String SHARED_PREFERENCES = "com.obleno.aghani.Audio63149.PlaylistManager";
    private static final String PROPERTY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.obleno.aghani.Audio63149.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obleno.aghani.Audio63149.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obleno.aghani.Audio63149.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obleno.aghani.Audio63149.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.obleno.aghani.Audio63149.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obleno.aghani.Audio63149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obleno.aghani.Audio63149.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obleno.aghani.Audio63149.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.obleno.aghani.Audio63149.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys have no per-class prefix, unlike the action and broadcast names, so callers use
     * the same keys for either manager.
     */
    private static final String EXTRA_FILENAME = "com.obleno.aghani.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.obleno.aghani.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.obleno.aghani.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obleno.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.obleno.aghani.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obleno.aghani.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obleno.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obleno.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obleno.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, one day. This is used when a load intent has no
     * max-age extra.
     */
    private static final long FRESH_MAX_AGE_MILLISECONDS_DEFAULT = 86400000L;

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private volatile PlaylistFile store;

    private volatile PlaylistExpander expander;

    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist. It changes only after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio63149_PlaylistManager() {
        super("Audio63149_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the specified playlist file.
     *
     * @param filename the name of the playlist file.
     * @param maxAgeMillis the maximum age of the file; 0 or less accepts any age.
     * @return the loaded playlist if successful, or null if it is stale, cancelled, missing or on error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now;
        long age;
        Playlist playlist = null;

        // The file is kept in the field so that onStartCommand and onDestroy can mark it cancelled
        // while open or readPlaylist runs.
        this.store = new PlaylistFile();
        if (this.store != null) {
            try {
                // The clock is read before opening, so age counts from the start of the request.
                // Example: a file stamped 25 hours earlier gives 90,000,000 ms, above the
                // 86,400,000 default, so it is STALE.
                now = System.currentTimeMillis();
                this.store.open(this, filename);
                // If the file reports cancelled without throwing, the result stays null and the
                // caller sets CANCELLED_LOADING; an error without throwing is ERROR_LOADING.
                if (!this.store.isCancelled() && !this.store.hasError()) {
                    age = now - this.store.timestamp;
                    // A negative age means the stored timestamp lies ahead of the clock, and it
                    // counts as stale too. A limit of 0 or less skips the check, so any age is
                    // accepted.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.store.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException one or NOT_FOUND is never set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from the preferences.
     *
     * @return the status read from the preferences. If not found then UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name,
        // so only setStatus should write this key.
        if (preferences != null && preferences.contains(PROPERTY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PROPERTY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param playlist the playlist.
     * @param filename the name of the file to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field as for a load. onDestroy leaves it alone while the status is
            // SAVING, but ACTION_CANCEL still marks it cancelled.
            this.store = new PlaylistFile(playlist);
            if (this.store != null) {
                try {
                    this.store.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the PlaylistManager status and writes status to shared preferences.
     *
     * @param newStatus the new PlaylistStatus value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        // The field is set before the write because broadcastError reads it for EXTRA_STATUS, so
        // callers must call setStatus before broadcastError.
        status = newStatus;

        preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(PROPERTY_STATUS, newStatus.name());
                // commit writes synchronously, so the static status checks in other components see
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get whatever setStatus stored last, so the error kind depends on calling
        // setStatus first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }

    /**
     * Checks whether a playlist is being expanded.
     *
     * @param contextWrapper the current ContextWrapper.
     * @return true if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, not the field, so they work without a running
        // service. The stored value is the last one written and can outlive the process.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is being loaded or expanded.
     *
     * @param contextWrapper the current ContextWrapper.
     * @return true if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is being saved or expanded.
     *
     * @param contextWrapper the current ContextWrapper.
     * @return true if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Called by the system when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     *
     * Cancels an unfinished load (unless saving) or expansion before the service goes away.
     */
    @Override
    public void onDestroy() {
        // A write in progress is not marked cancelled on destroy, so a save started before the
        // service stops is left to run.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isRunning() || this.store.isPending())) {
            this.store.state = OperationState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the specified intent on the worker thread.
     *
     * The following actions are supported:
     *  <ul>
     *  <li>ACTION_LOAD
     *  <li>ACTION_EXPAND
     *  <li>ACTION_SAVE
     *  </ul>
     *  <p>
     *  ACTION_CANCEL is handled in <code>onStartCommand</code>.
     *
     * @param intent the intent containing the requested action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String action;
        Intent broadcastIntent;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        boolean saveAfterExpanding = false;
        long maxAgeMillis;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        FRESH_MAX_AGE_MILLISECONDS_DEFAULT);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // The expander test also covers one left in the field by an earlier expand in
                    // this instance. Nothing shown here clears the cancelled flag once it is set,
                    // so every later load ends as CANCELLED_LOADING.
                    if (cancelled ||
                            (this.store != null && this.store.isCancelled()) ||
                                    (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcast playlist not loaded.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // Store the playlist and broadcast playlist loaded.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published only on success, so a failed or stale load
                        // keeps the previous current playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from the last successful load or expand, or from
                // setCurrentPlaylist. Without one it fails at once.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept here so error broadcasts can still name the playlist after
                    // the local variable is set to null.
                    String playlistId = playlist.getId();
                    // All four resource ids are required. 0 is the default, and getStringArray
                    // throws Resources.NotFoundException for it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Held in the field so a cancel arriving during build can reach it.
                            this.expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // This carries the description, genre, artist and artwork of the
                                // current playlist over, adds tracks from the four arrays, and
                                // replaces the local playlist with the result.
                                playlist = this.expander.withDescription(playlist.getDescription()).
                                        withGenre(playlist.getGenre()).withArtist(playlist.getArtist()).withArtwork(playlist.getArtwork()).
                                        withTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation during build takes precedence over the result, so a cancelled
                    // expansion never publishes a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null && !this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Store the expanded playlist and broadcast playlist expanded.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(broadcastIntent);

                        // Saving follows the expanded broadcast, so receivers get EXPANDED before
                        // SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * <code>Context.startService</code>. Handles ACTION_CANCEL at once and stops the service.
     *
     * @param intent the intent with the action and any extra data.
     * @param flags additional data about the request.
     * @param startId a unique integer representing this specific request to start.
     *
     * @return the value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when startService is called, before the intent is queued,
        // so a cancel reaches a load or expand the worker thread is busy with.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = OperationState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf without a start id stops the service even if other requests are still
                // queued. onDestroy then cancels any store or expander still running.
                this.stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

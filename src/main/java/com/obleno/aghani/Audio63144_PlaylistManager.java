/*
 * Runs playlist work on the IntentService's single worker thread, one queued intent at a time.
 * LOAD reads a PlaylistFile, EXPAND turns the shared static playlist and four string array
 * resources into a new Playlist through PlaylistExpander, and SAVE writes the shared playlist out.
 * Each step records its progress with setStatus, which mirrors the status into private
 * SharedPreferences so that static helpers such as isExpanding can poll it from any component.
 * Outcomes go out as broadcasts carrying FILENAME, STATUS or PLAYLIST_ID extras, and CANCEL skips
 * the queue by flagging the running store and expander from the main thread.
 */
package com.obleno.aghani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a {@link Playlist}.
 * <p>
 * This service handles load, expand, save and cancel actions. Loading reads a {@link Playlist}
 * from a file, expanding builds the tracks of the "current" {@link Playlist} from string array
 * resources given by resource ID (optionally saving it afterwards), and saving writes the
 * "current" {@link Playlist} to a file. Results are reported by broadcasts.
 * <p>
 * The status of the service is kept in its {@link SharedPreferences} so that it can be read
 * with the static helper methods.
 *
 * @see IntentService
 */
public class Audio63144_PlaylistManager extends IntentService {

    /**
     * The current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field for storing the current playlist to be used by activities and fragments.
     */
    private static Playlist currentPlaylist;

    /**
     * The object for reading and writing playlist files.
     *
     * @see PlaylistFile
     */
    private volatile PlaylistFile store;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistExpander expander;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Once set, it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Returns the {@link Playlist} field being used by this service.
     *
     * @return The current {@link Playlist} for this service.
     */
    static Playlist getCurrentPlaylist() {
        // The field is null until a load or expand succeeds or setCurrentPlaylist is called.
        // onDestroy does not clear it, so it survives the service stopping.
        return currentPlaylist;
    }

    /**
     * Returns the {@link PlaylistStatus} of this service according to the saved preferences
     * or <code>PlaylistStatus.UNKNOWN</code> if it wasn't found.
     *
     * @param contextWrapper The <code>ContextWrapper</code> used to access the shared preferences.
     * @return The current {@link PlaylistStatus} for this service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Read from SharedPreferences rather than the field, so activities can query it without a
        // reference to the service. The result is UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the STATUS key must match those used in setStatus, or this
        // reads UNKNOWN every time.
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences("com.obleno.aghani.Audio63144.PlaylistManager",
                        MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Only setStatus writes this key, and always as an enum name. Renaming a
            // PlaylistStatus constant makes a value stored earlier throw IllegalArgumentException
            // here.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the {@link Playlist} field being used by this service. This is done automatically
     * when a playlist is loaded or expanded, but a playlist created elsewhere must be set here
     * for it to be expanded and saved.
     *
     * @param currentPlaylist The current {@link Playlist} for this service.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // The field is static, so the playlist outlives any one service instance and is shared
        // with every caller in the process.
        Audio63144_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns the {@link Playlist} read from the playlist file, or <code>null</code> if it
     * could not be read or is older than the given maximum age.
     *
     * @param pathname     The file's path name and filename.
     * @param maxAgeMillis The maximum age of the file in milliseconds; not checked if not positive.
     * @return The loaded {@link Playlist}.
     */
    private Playlist loadPlaylist(String pathname, long maxAgeMillis) {
        // The playlist stays null on every path except a fresh file that has been read.
        Playlist playlist = null;
        // Each load replaces the field with a new PlaylistFile, so onDestroy and CANCEL act on the
        // file operation of the latest request.
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to its
                // age.
                long now = System.currentTimeMillis();
                // The cancel and error checks and the timestamp below are read only after open
                // returns.
                store.open(this, pathname);
                // If open was cancelled without an error, neither branch runs and the status stays
                // LOADING. onHandleIntent then reports CANCELLED_LOADING because
                // store.isCancelled() is true.
                if (!store.isCancelled() && !store.hasError()) {
                    // A negative age means the file's timestamp lies ahead of the clock, and with
                    // a positive maximum that also counts as stale. Example: with the default
                    // maximum of 86400000 ms (24 hours), a file written 25 hours ago has an age of
                    // 90000000 ms, which yields STALE and no playlist.
                    long realAgeMillis = now - store.timestamp;
                    if (maxAgeMillis > 0 &&
                            (realAgeMillis < 0 || realAgeMillis > maxAgeMillis)) {
                        // A stale file is never read, so the caller receives null and sends
                        // PLAYLIST_NOT_LOADED with STATUS STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This block is caught before IOException, which FileNotFoundException extends, so
                // a missing file reports NOT_FOUND rather than ERROR_LOADING. The reverse order
                // would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param playlist The playlist to save.
     * @param pathname The file's path name and filename.
     */
    private void savePlaylist(Playlist playlist, String pathname) {
        // A null or empty filename, or no current playlist, is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || pathname == null || "".equals(pathname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathname, null);
            return;
        }
        // SAVING is set again here because this method is also reached from EXPAND, where the
        // status was EXPANDED just before.
        setStatus(PlaylistStatus.SAVING);
        // The store now wraps this playlist and replaces any PlaylistFile left by an earlier load.
        // onDestroy leaves it running while the status is SAVING.
        store = new PlaylistFile(playlist);
        if (store != null) {
            try {
                store.write(this, pathname);
                // SAVED is set only after write returns without throwing, and only then is the
                // PLAYLIST_SAVED broadcast sent.
                setStatus(PlaylistStatus.SAVED);
                Intent response = new Intent();
                response.setAction("com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_SAVED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // The FILENAME extra lets receivers match the SAVED broadcast to the request that
                // caused it.
                response.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", pathname);
                sendBroadcast(response);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(pathname, null);
            }
        }
    }

    /**
     * Sets the "status" field of this service in its {@link SharedPreferences}
     * and in its <code>status</code> field. This is private since all that
     * should need to manipulate the status is the service itself.
     *
     * @param status The {@link PlaylistStatus} for this service.
     * @see PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences, and every broadcast reads the field, so the
        // STATUS extras follow the latest call to this method.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.obleno.aghani.Audio63144.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus called from an activity sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the ERROR action. A null pathname or playlistId leaves that extra out.
     */
    private void broadcastError(String pathname, String playlistId) {
        // Every failure shares this one ERROR action, so receivers tell the cause apart by the
        // STATUS extra, for example ERROR_LOADING, NOT_FOUND or CANCELLED_EXPANDING.
        Intent response = new Intent();
        response.setAction("com.obleno.aghani.Audio63144.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field as it is at call time, so callers set the error status before
        // calling this.
        response.putExtra("com.obleno.aghani.PlaylistManager.extra.STATUS", status.name());
        if (pathname != null) {
            response.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME",
                    pathname);
        }
        if (playlistId != null) {
            response.putExtra("com.obleno.aghani.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(response);
    }

    /**
     * Finds out from a <code>Context</code> if the current operation is expanding.
     *
     * @return <code>true</code> if <code>status</code> is
     * <code>PlaylistStatus.EXPANDING</code>, else <code>false</code>.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The stored status is read, so the result reflects the last setStatus call even after the
        // service has stopped. A finished expand reads EXPANDED, not EXPANDING.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Finds out from a <code>Context</code> if the current operation is loading or expanding.
     *
     * @return <code>true</code> if <code>status</code> is <code>PlaylistStatus.LOADING</code>
     * or <code>PlaylistStatus.EXPANDING</code>, else <code>false</code>.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // The ERROR, CANCELLED and finished states all count as false here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Finds out from a <code>Context</code> if the current operation is saving or expanding.
     *
     * @return <code>true</code> if <code>status</code>
     * is <code>PlaylistStatus.SAVING</code>
     * or <code>PlaylistStatus.EXPANDING</code>, else <code>false</code>.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // During an EXPAND with saving, the status goes EXPANDING, then EXPANDED, then SAVING, so
        // this briefly reads false between the PLAYLIST_EXPANDED broadcast and the start of the
        // save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates the playlist management {@link IntentService}.
     */
    public Audio63144_PlaylistManager() {
        // The name given here is used for the worker thread.
        super("Audio63144_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while loads and expands still running are marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && store != null) {
            // Only work that is still pending or running is marked, and a finished store is left
            // as it is.
            if (store.isPending() || store.isRunning()) {
                store.state = OperationState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // The expander is handled whatever the status, so an expand still running when the
                // service is destroyed is always told to cancel.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel actions.
     * <p/>
     * Loading reads the playlist file named by the filename extra. Expanding builds the tracks
     * of the "current" {@link Playlist}, which must be set already, from the string array
     * resources named by the resource ID extras and saves it afterwards if requested.
     * Saving writes the "current" {@link Playlist} to the file named by the filename extra.
     *
     * @param intent The <code>Intent</code> to respond to.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the stored status as it was.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obleno.aghani.Audio63144.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding reads
                // true even for a request that fails right away.
                setStatus(PlaylistStatus.LOADING);
                String pathname = intent.getStringExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME");
                // Sending 0 or a negative value turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.obleno.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // An empty name is treated like a missing one, and loadPlaylist is not called.
                if (pathname == null || "".equals(pathname)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // With a null filename the ERROR broadcast has no FILENAME extra, while with
                    // "" it carries an empty one.
                    broadcastError(pathname, null);
                } else {
                    Playlist playlist = loadPlaylist(pathname, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a load interrupted by CANCEL reports
                    // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Loading cancelled. Broadcast error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // This branch is also reached by a LOAD handled after a CANCEL on this
                        // instance, since cancelled is never reset. Any playlist that was read is
                        // discarded, and currentPlaylist is not changed.
                        broadcastError(pathname, null);
                    } else {
                        // A null playlist comes from a missing, stale, unreadable or failed file.
                        // The STATUS extra carries whatever status loadPlaylist left behind.
                        if (playlist == null) {
                            Intent response = new Intent();
                            response.setAction("com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("com.obleno.aghani.PlaylistManager.extra.STATUS", status.name());
                            response.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", pathname);
                            sendBroadcast(response);
                        } else {
                            Intent response = new Intent();
                            response.setAction("com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load; a failed
                            // load keeps the previous one.
                            currentPlaylist = playlist;
                            response.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", pathname);
                            sendBroadcast(response);
                        }
                    }
                }
            } else if ("com.obleno.aghani.Audio63144.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored before the current playlist is checked, so the status reads
                // EXPANDING even for a request that ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call from another thread cannot
                // swap the playlist while it is being expanded.
                Playlist currentPlaylist = Audio63144_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // Kept before expanding so the error broadcasts can name the playlist even
                    // when expanding yields nothing.
                    String playlistId = currentPlaylist.getId();
                    // A missing id extra gives 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException. All four extras
                    // have to be sent.
                    int filesResId = intent.getIntExtra(
                            "com.obleno.aghani.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.obleno.aghani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.obleno.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.obleno.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String pathname = intent.getStringExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing filename does not, since
                    // "".equals(null) is false, so with the flag set savePlaylist receives null
                    // and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(pathname) &&
                                                 intent.getBooleanExtra(
                                                         "com.obleno.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                         false);
                    Playlist playlist = null;
                    // The flag is checked before any resources are read, so an EXPAND handled
                    // after a CANCEL does no work. The final !cancelled test below keeps it from
                    // also sending ERROR_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander per request takes the id and title, then the
                            // description, genre, artist and artwork, from the current playlist.
                            // The shared playlist is replaced only after the checks below.
                            expander = new PlaylistExpander(currentPlaylist.getId(),
                                    currentPlaylist.getTitle());
                            if (expander != null) {
                                // All four arrays are read before building, so a bad resource id
                                // throws here, before the expander builds anything and before any
                                // broadcast for this request.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander
                                        .withDescription(currentPlaylist.getDescription())
                                        .withGenre(currentPlaylist.getGenre())
                                        .withArtist(currentPlaylist.getArtist())
                                        .withArtwork(currentPlaylist.getArtwork())
                                        .withTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives while build is running shows up here through the
                    // expander.cancel() call in onStartCommand.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding cancelled. Broadcast error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // playlistId comes from the playlist as it was before expanding, since
                        // playlist may be null here.
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction(
                                    "com.obleno.aghani.Audio63144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so that receivers of PLAYLIST_EXPANDED read the
                            // expanded playlist through getCurrentPlaylist.
                            Audio63144_PlaylistManager.currentPlaylist = playlist;
                            response.putExtra("com.obleno.aghani.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(response);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            // The local expanded playlist is passed explicitly rather than read
                            // from the static field, which setCurrentPlaylist may have changed
                            // since the assignment above.
                            savePlaylist(playlist, pathname);
                        }
                    } else if (!cancelled) {
                        // This is reached when build returned null, or getResources gave null,
                        // without any cancel.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, so the ERROR broadcast carries neither a
                    // FILENAME nor a PLAYLIST_ID extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.obleno.aghani.Audio63144.PlaylistManager.action.SAVE".equals(action)) {
                // The status reads SAVING before savePlaylist validates its arguments, so
                // isSavingOrExpanding is already true during that check.
                setStatus(PlaylistStatus.SAVING);
                // The static field is read at call time, so if a LOAD or EXPAND queued earlier has
                // just replaced it, the newer playlist is the one saved.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME"));
            } else if ("com.obleno.aghani.Audio63144.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore. Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obleno.aghani.Audio63144.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is done here rather than in onHandleIntent because this runs on the
                // main thread while the worker thread may still be busy. A CANCEL intent queued
                // for the worker would only be seen after the running load or expand had finished.
                cancelled = true;
                // Unlike onDestroy, CANCEL marks the store cancelled whatever the status,
                // including during a save.
                if (store != null) {
                    store.state = OperationState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service regardless of other queued start ids. onDestroy then repeats
                // the cancelling above for whatever is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * reporting each outcome as a broadcast. Progress is recorded as a PlaylistStatus, both in the
 * status field and in a private SharedPreferences file. LOAD reads a PlaylistFile and accepts it
 * only within a maximum age. EXPAND rebuilds the current playlist through a PlaylistExpander with
 * extra tracks from string-array resources, optionally saving the result, and SAVE writes the
 * current playlist to a file. A successful load or expand replaces the static current playlist,
 * which other code reads and sets through the static accessors, while CANCEL is acted on in
 * onStartCommand on the main thread so it can flag the running store or expander.
 */
package com.obleno.aghani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63158_PlaylistManager extends IntentService {
	
	/* ** Constants ** */
	
	private static final String COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_ACTION_CANCEL = "com.obleno.aghani.Audio63158.PlaylistManager.action.CANCEL";
	private static final String COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_ACTION_LOAD = "com.obleno.aghani.Audio63158.PlaylistManager.action.LOAD";
	private static final String COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_ACTION_EXPAND = "com.obleno.aghani.Audio63158.PlaylistManager.action.EXPAND";
	private static final String COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_ACTION_SAVE = "com.obleno.aghani.Audio63158.PlaylistManager.action.SAVE";
	
	private static final String COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = "com.obleno.aghani.Audio63158.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.obleno.aghani.Audio63158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.obleno.aghani.Audio63158.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = "com.obleno.aghani.Audio63158.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_ERROR = "com.obleno.aghani.Audio63158.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Unlike the action and broadcast names, these extra keys carry no numbered class part, so
	 * both manager classes in this package read and write the same keys.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.obleno.aghani.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.obleno.aghani.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.obleno.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.obleno.aghani.PlaylistManager.extra.PLAYLIST_ID";
 	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.obleno.aghani.PlaylistManager.extra.FILES_RES_ID";
 	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.obleno.aghani.PlaylistManager.extra.TITLES_RES_ID";
 	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.obleno.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.obleno.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.obleno.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** The name of the service's worker thread. */
	private static final String TAG = Audio63158_PlaylistManager.class.getSimpleName();
	
	/** The name that the playlist manager will use for instantiating the SharedPreferences object. */
	private static final String PLAYLIST_MANAGER_PREFERENCES_FILE_KEY = "com.obleno.aghani.Audio63158.PlaylistManager";
	
	/** The key that the playlist manager will use in SharedPreferences.Editor.putX(key, value) method calls. */
	private static final String KEY_STATUS = "STATUS";


	/* ** Private variables ** */
	
	/** The currently loaded playlist. */
	private static Playlist currentPlaylist = null;

	/** The current status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** An object for reading/writing playlist files to/from persistent storage. */
	private volatile PlaylistFile store;
	
	/** An object for expanding a playlist with its tracks. */
	private volatile PlaylistExpander expander;
	
	/** Whether a cancel request has been received. */
	private volatile boolean cancelled;
	
	
	/* ** Static methods ** */
	
	static Playlist getCurrentPlaylist() {
		// The value is whatever the last successful LOAD or EXPAND, or a setCurrentPlaylist call,
		// stored; being static, it outlasts this service instance within the process.
		return currentPlaylist;
	}
	
	/**
	 * Reads the status from the preferences file rather than the instance field, so any
	 * component's context can query it; with no stored value it answers UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// EXPAND and SAVE work on this value; EXPAND reads it once when it starts.
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// The stored status stays at its last written value after the service stops, since
		// onDestroy writes none.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Both comparisons use one read, so they cannot see two different stored values.
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.LOADING) || (status== PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ( (status == PlaylistStatus.SAVING) || (status== PlaylistStatus.EXPANDING) );
	}
	
	
	/* ** IntentService overridden methods ** */

	public Audio63158_PlaylistManager() {
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread before the intent is queued; cancelling here reaches the request
	 * onHandleIntent is busy with, which a queued CANCEL would only reach afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if ((intent != null) && ( (action = intent.getAction()) != null ) && COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_ACTION_CANCEL.equals(action) ) {
			// Once set, cancelled stays true for the rest of this service instance, and LOAD and
			// EXPAND both test it.
			cancelled = true;
			if (store != null) {
				// loadPlaylist and the LOAD branch test store.isCancelled() after open returns, so
				// this state change turns a finished read into CANCELLED_LOADING.
				store.state = OperationState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy; the cancel intent is still passed to super below, which
			// queues it for onHandleIntent, where the CANCEL branch is empty.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A store whose status is SAVING is not marked cancelled, so a write in progress is left
		// alone; a running or pending read is cancelled.
		if ( (status != PlaylistStatus.SAVING) && (store != null) && (store.isRunning() || store.isPending()) ) {
			store.state = OperationState.CANCELLED;
		}
		if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		// A null intent, one without an action, or an action matching no branch does nothing.
		if (intent != null && ((action = intent.getAction()) != null)) {
			
			if (COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
				// The LOAD, EXPAND and SAVE branches each write an in-progress status first so
				// readStatus callers see it while the worker runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A value of 0 or less turns the age check in loadPlaylist off.
				long maxCacheAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// store.
				if ( (filename  != null) && !"".equals(filename) ) {
					playlist = loadPlaylist(filename, maxCacheAgeMillisecs);
					// Three cancel signals count: the service flag, the store made by
					// loadPlaylist, or an expander left from an earlier EXPAND; a playlist read
					// despite the cancel is discarded.
					if (cancelled || ( (store != null) && store.isCancelled() ) || ( (expander != null) && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on this path, after
								// loadPlaylist has set FRESH.
								currentPlaylist = playlist;
								loadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
						else {
							// NOT_LOADED carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
				else {
					// With a null filename the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// existing is a snapshot; a setCurrentPlaylist call during the build does not
				// change what is expanded, but the result below still overwrites it.
				Playlist existing = currentPlaylist;
				if (existing != null) {
					// Kept for the error broadcasts, which report the playlist that was being
					// expanded.
					String prevPlaylistId = existing.getId();
					// Each of the four ids must name a string-array resource; a missing extra
					// leaves 0, which names none.
					int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
			 		int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
			 		int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
			 		int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename keeps the requested
					// flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ( ("".equals(filename) ) ? false : (intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false)) );
					Playlist playlist = null;
					// A cancel that arrived before this request started skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existing.getId());
					}
					else {
						if (existing != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new expander goes into the field before building so
								// expander.cancel() in onStartCommand can reach it.
								expander = new PlaylistExpander(existing.getId(), existing.getTitle());
								if (expander != null) {
									String[] trackFiles = resources.getStringArray(filesResId);
									String[] trackTitles = resources.getStringArray(titlesResId);
									String[] trackDescriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// A null result from build() is reported below as
									// ERROR_EXPANDING unless cancelled.
									playlist = expander.withDescription(existing.getDescription()).withArtist(existing.getArtist()).withArtwork(existing.getArtwork()).withTracks(existing.getTracks()).withTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander wins over a built playlist: the result is discarded and
					// CANCELLED_EXPANDING is sent with the previous id.
					if ( (expander != null) && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylistId);
					}
					else {
						if (playlist != null) {

							// EXPANDED is written before the broadcast and any save, which then
							// moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.getId());
								sendBroadcast(expandedIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else if (!cancelled) {
							// The !cancelled test keeps the early-cancel path, which already sent
							// CANCELLED_EXPANDING, from also sending ERROR_EXPANDING.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, prevPlaylistId);
						}
					}
				}
				else {
					// With no current playlist there is nothing to expand, and the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if (COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist goes straight to
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
				
			else if (COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}

		}
	}
	
	
	/* ** Private methods ** */
	
	private Playlist loadPlaylist(String filename, long maxCacheAgeMillisecs) {
		// Returns a playlist only on the FRESH path; every other outcome returns null with its
		// reason left in status.
		Playlist playlist = null;
		// A new PlaylistFile replaces the field on each load, so a cancel from onStartCommand
		// reaches this read and not an older store.
		store = new PlaylistFile();
		if (store != null) {
			try {
				// now is taken before open, so time spent opening does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				store.open(this, filename);
				// If the store was cancelled without throwing, playlist stays null and the caller
				// sets CANCELLED_LOADING; a failure without throwing is ERROR_LOADING.
				if (!store.isCancelled() && !store.hasError()) {
					long ageMillisecs = (now - store.timestamp);
					// Example: now 10,000 and timestamp 4,000 give age 6,000, STALE under a limit
					// of 5,000 and accepted under 6,000; a future timestamp gives a negative age,
					// also STALE.
					if ( (maxCacheAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxCacheAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);	//too old
					}
					else {
						// If readPlaylist returns null, FRESH is still set and the caller sends
						// NOT_LOADED.
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	//success
					}
				}
				else if (store.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so catching it first keeps
				// NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);	//Not found
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);	//IO Error
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from write all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// With status SAVING, onDestroy leaves this store alone, though a CANCEL in
			// onStartCommand still sets its state.
			store = new PlaylistFile(playlist);
			if (store == null) {
				return;
			}
			try {
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				// Returning here skips the shared error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy; commit writes synchronously, so readStatus
		// elsewhere sees the value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}    		
	}
	
	/**
	 * The reason sent is the current status field, so callers set the status first; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String prevPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(COM_OBLENO_AGHANI_AUDIO63158_PLAYLISTMANAGER_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (prevPlaylistId != null) {
			errorIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, prevPlaylistId);
		}
		sendBroadcast(errorIntent);
	}
	
}

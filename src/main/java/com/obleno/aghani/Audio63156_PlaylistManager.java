/*
 * Handles playlist load, expand and save requests in sequence on the IntentService worker thread,
 * announcing each result as a broadcast and persisting the latest PlaylistStatus in a private
 * SharedPreferences file read by readStatus and the is... helpers. Loading opens a PlaylistFile,
 * marks it STALE when older than the requested maximum age, and otherwise stores the read Playlist
 * as the static current playlist. Expanding combines the current playlist with string-array
 * resources through PlaylistExpander and can chain into a save, and saving writes the current
 * playlist. The volatile store, expander and cancelled fields are shared between the worker and
 * the main-thread callbacks onStartCommand and onDestroy, which lets a CANCEL mark the running
 * operation so the worker reports a CANCELLED_ status instead of a result.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audio63156_PlaylistManager extends IntentService {
	
	// Actions this IntentService can perform
	public static final String ACTION_LOAD = "com.obleno.aghani.Audio63156.PlaylistManager.action.LOAD";
	/**
	 * EXPAND needs the four resource-id extras and may also carry EXTRA_FILENAME with
	 * EXTRA_SAVE_AFTER_EXPANDING.
	 */
	public static final String ACTION_EXPAND = "com.obleno.aghani.Audio63156.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.obleno.aghani.Audio63156.PlaylistManager.action.SAVE";
	/**
	 * CANCEL is handled in onStartCommand; onHandleIntent ignores it.
	 */
	public static final String ACTION_CANCEL = "com.obleno.aghani.Audio63156.PlaylistManager.action.CANCEL";

	// Broadcasts sent by this service
	public static final String BROADCAST_PLAYLIST_LOADED = "com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast when a load finishes with no playlist and no cancellation; EXTRA_STATUS holds the
	 * reason loadPlaylist stored, e.g. STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obleno.aghani.Audio63156.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Every error broadcast has EXTRA_STATUS; the filename and base playlist id are added only
	 * when the failing path knows them.
	 */
	public static final String BROADCAST_ERROR = "com.obleno.aghani.Audio63156.PlaylistManager.broadcast.ERROR";

	// Extras used by the load action and the broadcasts
	public static final String EXTRA_STATUS = "com.obleno.aghani.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.obleno.aghani.PlaylistManager.extra.FILENAME";
	/**
	 * Defaults to DateUtils.DAY_IN_MILLIS (86,400,000 ms) when absent; zero or a negative value
	 * disables the staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obleno.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extras used by the expand action and the broadcasts
	public static final String EXTRA_PLAYLIST_ID = "com.obleno.aghani.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These ids default to 0 when absent, and getStringArray throws Resources.NotFoundException
	 * for an id it cannot resolve, so each must name a string-array resource.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.obleno.aghani.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obleno.aghani.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obleno.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obleno.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * False by default; a save follows only a successful, uncancelled expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obleno.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// preferences file holding the last status of this manager
	public static final String PLAYLIST_MGR_PREFS = "com.obleno.aghani.Audio63156.PlaylistManager";

	// key of the status preference
	public static final String PREF_PM_STATUS = "STATUS";

	// In-memory copy of the current playlist
	private static Playlist currentPlaylist = null;

	/**
	 * Static, so it survives individual service instances; load and expand replace it and save
	 * writes it.
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Holds the value setStatus last persisted; onDestroy checks it so a save is not interrupted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reassigned by each load and save so the cancel paths reach the PlaylistFile in use.
	 */
	private volatile PlaylistFile store;
	private volatile PlaylistExpander expander;
	/**
	 * Written only by onStartCommand and never reset, so once set it applies to every later
	 * request in this instance.
	 */
	private volatile boolean cancelled;
	
	static void setCurrentPlaylist(Playlist newPlaylist){
		currentPlaylist = newPlaylist;
	}

	/**
	 * Like the other helpers, this reads the persisted status, so it works from any context
	 * without a handle on the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper){
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus pmStatus = readStatus(contextWrapper);
		return ((PlaylistStatus.LOADING == pmStatus) || (PlaylistStatus.EXPANDING == pmStatus));
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus pmStatus = readStatus(contextWrapper);
		return ((PlaylistStatus.SAVING == pmStatus) || (PlaylistStatus.EXPANDING == pmStatus));
	}
	/**
	 * UNKNOWN until setStatus first commits; valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pmPrefs = contextWrapper.getSharedPreferences(	Audio63156_PlaylistManager.PLAYLIST_MGR_PREFS,
				Context.MODE_PRIVATE);
		if ( (null != pmPrefs) && (pmPrefs.contains(Audio63156_PlaylistManager.PREF_PM_STATUS))){
			playlistStatus = PlaylistStatus.valueOf(pmPrefs.getString(Audio63156_PlaylistManager.PREF_PM_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;	
	}

    public Audio63156_PlaylistManager() {
        // IntentService names its worker thread with this string.
        super("Audio63156_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Saves are left to finish on destroy; a running or pending load is cancelled by writing
        // its state field directly.
        if ((PlaylistStatus.SAVING != status) && (null != store) && (store.isRunning() || store.isPending())) {
            store.state = OperationState.CANCELLED;
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Stored before loading, so isLoadingOrExpanding is true for the whole open and
            	// read.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	// A null or empty filename broadcasts ERROR_LOADING without loading; a null name
            	// is omitted from the extras.
            	if ((null != filename) && (!"".equals(filename))) {
            		Playlist newPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Both the flag and the store's state are checked because CANCEL can arrive
                    // mid-load; a cancelled expander from an earlier request also counts.
                    if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
                    } else {
                       	// A null playlist without cancellation means loadPlaylist recorded the
                       	// cause, which status.name() passes on.
                       	if (newPlaylist == null) {
            				Intent loadResponse = new Intent();
            				loadResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            				loadResponse.addCategory(Intent.CATEGORY_DEFAULT);
            				loadResponse.putExtra(EXTRA_STATUS, status.name());
            				loadResponse.putExtra(EXTRA_FILENAME, filename);
            				sendBroadcast(loadResponse);
            			} else {
            				Intent loadResponse = new Intent();
                            if (null != newPlaylist){
                				loadResponse.setAction(BROADCAST_PLAYLIST_LOADED);
                				loadResponse.addCategory(Intent.CATEGORY_DEFAULT);
                                // Status remains FRESH; only the filename travels with this
                                // broadcast.
                                currentPlaylist = newPlaylist;
                                loadResponse.putExtra(EXTRA_FILENAME, filename);
                				sendBroadcast(loadResponse);
                            }
            			}
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Taken once, so the whole expansion uses this one base even if the static field
            	// changes.
            	Playlist theBasePlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	if (theBasePlaylist != null){
            		String basePlaylistId = theBasePlaylist.getId();
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns saving off; a missing one passes this check, and
	                // savePlaylist then rejects null with ERROR_SAVING.
	                boolean shouldSaveWhenDone = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	// A cancel seen before building means no expander is created.
	            	if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, theBasePlaylist.getId());
	                } else {
		            	if (theBasePlaylist != null) {
		            		Resources resources = getResources();
		            		if (resources != null) {
		            			// Stored in the field so onStartCommand or onDestroy can cancel it
		            			// during build.
		            			expander = new PlaylistExpander(theBasePlaylist.getId(), theBasePlaylist.getTitle());
			            		if (expander != null){
			                        String[] files = resources.getStringArray(filesResId);
			                		String[] titles = resources.getStringArray(titlesResId);
			                		String[] descriptions = resources.getStringArray(descResId);
			                		String[] types = resources.getStringArray(trackTypesResId);
			                		// The base playlist's metadata and tracks go into the chain
			                		// before the resource arrays, so its tracks come first.
			                		expandedPlaylist = expander
			     							   .withGenre(theBasePlaylist.getGenre())
			                				   .withArtwork(theBasePlaylist.getArtwork())
			        				           .withDescription(theBasePlaylist.getDescription())
			        						   .withTracks(theBasePlaylist.getTracks())
			        						   .withTracks(files, titles, descriptions, types)
			        				           .build();
			            		}
		            		}
		            	}
	                }
                	// Cancellation of the expander takes precedence over any built playlist.
                	if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, basePlaylistId);
	                } else if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	if (null != expandedPlaylist){
	        				Intent expandResponse = new Intent();
	        				expandResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				expandResponse.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Replaced before the broadcast, so receivers calling
	                        // getCurrentPlaylist get the expanded playlist.
	                        currentPlaylist = expandedPlaylist;
	                        expandResponse.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
	        				sendBroadcast(expandResponse);
	                    }
	                	// Saving follows on the worker thread after EXPANDED is announced, so
	                	// status goes on to SAVING, then SAVED or ERROR_SAVING.
	                	if (shouldSaveWhenDone)
	                		savePlaylist(expandedPlaylist, playlistFileName);
	                } else if (!cancelled) {
                    	// Nothing was built; the !cancelled guard keeps a cancel caught before
                    	// building from sending a second error.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, basePlaylistId);
	                }
            	} else {
                	// Without a current playlist there is neither an id nor a filename to report.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Writes the static current playlist; null playlist or missing name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
    			// cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * The field is updated first and commit writes synchronously, so readStatus returns the new
	 * value once this returns, and later broadcasts report the same status that is stored.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        //persist status 
		SharedPreferences pmPrefs = this.getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
		if (null != pmPrefs){
			SharedPreferences.Editor pmPrefsEditor = pmPrefs.edit();
			if (null != pmPrefsEditor){
				pmPrefsEditor.putString(PREF_PM_STATUS, status.name()); 
				pmPrefsEditor.commit();
			}
		}	
	}

	/**
	 * The clock is read before open so opening time does not count toward the age. Example:
	 * default limit, timestamp 90,000,000 ms old: age exceeds 86,400,000, so STALE is stored and
	 * nothing is read. A cancelled store with no error leaves status at LOADING for onHandleIntent
	 * to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist loadedPlaylist = null;
		store =  new PlaylistFile();
		if(store != null){
			try {
				long now = System.currentTimeMillis();
				store.open(this, filename);
				if (!store.isCancelled() && !store.hasError()) {
					long playlistAge = now - store.timestamp;
					// A negative age, meaning a timestamp after now, also counts as stale.
					if ((maxAgeInMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeInMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
		    			loadedPlaylist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * On success the method stores SAVED, broadcasts the filename and returns; a null playlist, a
	 * null or empty name, or an IOException all reach the ERROR_SAVING tail.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename){
        if ((null != aPlaylist) && (null != filename) && (!"".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);

        	// The field now points at this write, which onStartCommand can mark cancelled.
        	store = new PlaylistFile(aPlaylist);
        	if (null == store){
        		return;
        	}
        	try {
				store.write(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
				Intent savedResponse = new Intent();
				savedResponse.setAction(BROADCAST_PLAYLIST_SAVED);
				savedResponse.addCategory(Intent.CATEGORY_DEFAULT);
				savedResponse.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedResponse);
            	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * EXTRA_STATUS comes from the current status, so callers set it first; null arguments are not
	 * added.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) error.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(error);
	}

	/** Handles CANCEL right away instead of queuing it behind running work. */
	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread even while the worker is busy, so these marks reach an
                // operation in progress before stopSelf requests the stop.
                cancelled = true;
                if (store != null) store.state = OperationState.CANCELLED;
                if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues this intent for onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, startFlags, startId);
	}
}

/*
 * Keeps a map of cached audio files and coordinates three worker services around it:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a named file, and
 * AudioCacheLoader reads one back. Work starts with startService intents and finishes
 * asynchronously. Three receivers registered in onCreate match each result against the saving,
 * loading and pending fields and update the cache, and outcomes are re-announced as AudioCache
 * broadcasts. A requestLoad for a different file saves the current map first and loads the new one
 * once the save ends. The PlaylistLoadTask methods delegate to cache and return empty defaults
 * while it is null, as after onDestroy.
 */
package com.obleno.aghani;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PlaylistLoadTask {
	/**
	 * This is the live map. It is replaced wholesale when a load finishes and set to null in
	 * onDestroy, which is why the delegating methods check it.
	 */
	PlaylistLoadTask cache;
	private final Handler handler = new Handler();
	/**
	 * These fields name the single save and the single load whose result the receivers will
	 * accept. Each name is stored when its work starts and emptied on any outcome.
	 */
	boolean saving;
	String savingFile;
	boolean loading;
	String loadingFile;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

	public AudioCacheService() {
		super();
		cache = new AudioCacheMap();
	}

	/**
	 * Sends the current map to AudioCacheSaver. A null or empty name, or a null cache, does
	 * nothing, and a repeat request for the file already being saved is dropped. A save to a
	 * different name replaces savingFile, so only the newer save's result is accepted.
	 */
	private void startSave(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (filename.equals(savingFile)) {
				// A save to this file is already running
				return;
			}
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map travels as a Parcelable extra under the same key that the loader's LOADED
			// broadcast uses to return one.
			intent.putExtra("com.obleno.aghani.extra.AUDIO_CACHE",
					(AudioCacheMap) this.cache);
			intent.putExtra("com.obleno.aghani.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			this.startService(intent);
		}
	}

	@Override
	public final CacheItem getItem(final String key) {
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	/**
	 * The listener is stored on this service only; the map keeps the ServiceCacheListener given to
	 * it in onCreate and after each load.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setProgressState(String key, int progress,
			CacheState state) {
		if (cache != null) {
			cache.setProgressState(key, progress, state);
		}
	}

	@Override
	public final void setStatus(String key, CacheState state) {
		if (cache != null) {
			cache.setStatus(key, state);
		}
	}

	@Override
	public final void setFilePath(String key, String filePath) {
		if (cache != null) {
			cache.setFilePath(key, filePath);
		}
	}

	final void broadcastDownloaded(String from, String to, boolean autoPlay) {
		final Intent intentbroadcastDownloaded = new Intent();
		intentbroadcastDownloaded
				.setAction("com.obleno.aghani.AudioCache.broadcast.DOWNLOADED");
		intentbroadcastDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
		intentbroadcastDownloaded.putExtra("com.obleno.aghani.extra.FROM_URI",
				from);
		intentbroadcastDownloaded.putExtra("com.obleno.aghani.extra.TO_PATH", to);
		intentbroadcastDownloaded
				.putExtra("com.obleno.aghani.extra.AUTOPLAY", autoPlay);
		this.sendBroadcast(intentbroadcastDownloaded);
	}

	@Override
	public final void setCompleted(String key, boolean completed) {
		if (cache != null) {
			cache.setCompleted(key, completed);
		}
	}

	/**
	 * Returns true when the file is already present or the download was handed to FileDownloader.
	 * Returns false on bad input, a null cache or no network. Unless overwrite is set, a cached
	 * entry whose file still exists is reported through ALREADY_IN_CACHE without using the
	 * network. A cached entry whose file has vanished falls through to a fresh download.
	 */
	public final boolean download(String fromUri, boolean overwrite,
			boolean autoPlay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		if (!overwrite && cache.isCached(fromUri)) {
			final String toPath = cache.getFilePath(fromUri);
			final File file = new File(toPath);
			if (file.exists()) {
				// The entry is set to READY before the broadcast, so listeners reading it see it
				// as playable.
				cache.setStatus(fromUri, CacheState.READY);
				final Intent intentBroadcastAlreadyInCache = new Intent();
				intentBroadcastAlreadyInCache
						.setAction("com.obleno.aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
				intentBroadcastAlreadyInCache
						.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcastAlreadyInCache.putExtra(
						"com.obleno.aghani.extra.FROM_URI", fromUri);
				intentBroadcastAlreadyInCache.putExtra(
						"com.obleno.aghani.extra.TO_PATH", toPath);
				intentBroadcastAlreadyInCache.putExtra(
						"com.obleno.aghani.extra.AUTOPLAY", autoPlay);
				this.sendBroadcast(intentBroadcastAlreadyInCache);
				return true;
			}
		}
		if (ConnectivityUtil.isNetworkAvailable()) {
			cache.setStatus(fromUri, CacheState.QUEUED);
			final File targetFolder = new File(cache.getCacheDirectory());
			targetFolder.mkdirs();
			// The temporary path is stored on the entry before the intent reads it back, so
			// FileDownloader writes where the map points.
			final String tempPath = cache.createTempPath(fromUri);
			cache.setFilePath(fromUri, tempPath);
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.obleno.aghani.extra.FROM_URI", fromUri);
			intent.putExtra("com.obleno.aghani.extra.TO_PATH",
					cache.getFilePath(fromUri));
			intent.putExtra("com.obleno.aghani.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.obleno.aghani.extra.AUTOPLAY", autoPlay);
			// The downloader always receives false here. This method's overwrite argument only
			// decides whether the cache check above runs.
			intent.putExtra("com.obleno.aghani.extra.OVERWRITE", false);
			final ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			intent.putStringArrayListExtra(
					"com.obleno.aghani.extra.UNACCEPTABLE_MIME_TYPES",
					mimeTypes);
			this.startService(intent);
			return true;
		}
		return false;
	}

	/**
	 * Sends a generic ERROR with an empty FILE extra. broadcastErrorMessage and broadcastFileError
	 * share the action but fill in FILE, and only broadcastErrorMessage adds ERROR_MESSAGE.
	 */
	final void broadcastError() {
		final Intent intentBroadcastError = new Intent();
		intentBroadcastError.setAction("com.obleno.aghani.AudioCache.broadcast.ERROR");
		intentBroadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcastError.putExtra("com.obleno.aghani.extra.FILE", "");
		this.sendBroadcast(intentBroadcastError);
	}

	final void broadcastStatusChange(String key, CacheState status) {
		final Intent intentBroadcastStatusChange = new Intent();
		intentBroadcastStatusChange
				.setAction("com.obleno.aghani.AudioCache.broadcast.STATUS_CHANGE");
		intentBroadcastStatusChange.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by its enum name, so receivers have to map it back with
		// CacheState.valueOf.
		intentBroadcastStatusChange.putExtra("com.obleno.aghani.extra.STATUS",
				status.name());
		intentBroadcastStatusChange.putExtra("com.obleno.aghani.extra.FILE", key);
		this.sendBroadcast(intentBroadcastStatusChange);
	}

	final void broadcastDownloading(String from, String to) {
		final Intent intentBroadcastDownloading = new Intent();
		intentBroadcastDownloading
				.setAction("com.obleno.aghani.AudioCache.broadcast.DOWNLOADING");
		intentBroadcastDownloading.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcastDownloading.putExtra("com.obleno.aghani.extra.FROM_URI", from);
		intentBroadcastDownloading.putExtra("com.obleno.aghani.extra.TO_PATH", to);
		this.sendBroadcast(intentBroadcastDownloading);
	}

	@Override
	public final boolean contains(String key) {
		return cache != null ? cache.contains(key) : false;
	}

	final void broadcastDeleted(String from, String to) {
		final Intent intentBroadcastDeleted = new Intent();
		intentBroadcastDeleted.setAction("com.obleno.aghani.AudioCache.broadcast.DELETED");
		intentBroadcastDeleted.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcastDeleted.putExtra("com.obleno.aghani.extra.FROM_URI", from);
		intentBroadcastDeleted.putExtra("com.obleno.aghani.extra.TO_PATH", to);
		this.sendBroadcast(intentBroadcastDeleted);
	}

	@Override
	public final void remove(String key) {
		if (cache != null) {
			cache.remove(key);
		}
	}

	@Override
	public final boolean isCached(String key) {
		return cache != null ? cache.isCached(key) : false;
	}

	@Override
	public final CacheState getStatus(String key) {
		return cache != null ? cache.getStatus(key) : CacheState.NONE;
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		final Intent intentBroadcastErrorMessage = new Intent();
		intentBroadcastErrorMessage
				.setAction("com.obleno.aghani.AudioCache.broadcast.ERROR");
		intentBroadcastErrorMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcastErrorMessage.putExtra("com.obleno.aghani.extra.ERROR_MESSAGE",
				errorMessage);
		intentBroadcastErrorMessage.putExtra("com.obleno.aghani.extra.FILE", file);
		this.sendBroadcast(intentBroadcastErrorMessage);
	}

	@Override
	public final String getFilePath(final String key) {
		return cache != null ? cache.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(final String key) {
		return cache != null ? cache.getFileName(key) : "";
	}

	@Override
	public final String createTempPath(final String resourceUri) {
		return cache != null ? cache.createTempPath(resourceUri) : "";
	}

	/**
	 * Asks AudioCacheLoader to read a cache file; the loader receiver accepts the result only
	 * while loadingFile still equals this name. A repeat call for the file already loading returns
	 * early and leaves pendingFile as it was.
	 */
	final void startLoad(final String filename) {
		if (filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		if (filename.equals(loadingFile)) {
			// A load from this file is already running
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.obleno.aghani.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		this.startService(intent);
		// A load started directly also settles any queued request for the same file.
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	/**
	 * currentFile is the file the cache was last loaded from, set by the loader receiver.
	 * pendingFile holds a load waiting for a save to end, or is empty when none is waiting.
	 */
	String currentFile = "";
	String pendingFile = "";

	/**
	 * With no current file, the load starts at once. Asking for the current file drops any pending
	 * switch. Example: with currentFile a.dat, requesting b.dat sets pendingFile to b.dat and
	 * saves a.dat. The saver receiver's SAVED for a.dat then calls startLoad(b.dat), and LOADED
	 * for b.dat makes b.dat the currentFile.
	 */
	public final void requestLoad(final String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (currentFile == null || currentFile.length() == 0) {
			startLoad(filename);
		} else {
			if (!filename.equals(currentFile)) {
				// Save the current cache first; the load starts once saving ends
				pendingFile = filename;
				startSave(currentFile);
			} else {
				pendingFile = "";
			}
		}
	}

	/**
	 * Only a DOWNLOADING entry gets a CANCEL intent to FileDownloader, matched by FROM_URI;
	 * entries in any other state, QUEUED included, are left as they are.
	 */
	public final void cancelDownload(final String key) {
		if (cache == null || key == null || key.length() <= 0) {
			return;
		}
		final CacheState curStatus = cache.getStatus(key);
		if (curStatus == CacheState.QUEUED) {
		} else if (curStatus == CacheState.DOWNLOADING) {
			final Intent intent = new Intent(
					"com.obleno.aghani.FileDownloader.action.CANCEL", null,
					this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.obleno.aghani.extra.FROM_URI", key);
			this.startService(intent);
		}
	}

	/**
	 * Returns true whenever the network is available and the key is cached, even when no path is
	 * stored; it returns false otherwise. An existing file is passed, with its path, to a
	 * CacheVerifier run on a BackgroundTask. A missing file only marks the entry incomplete and
	 * READY.
	 */
	public final boolean deleteCached(final String key) {
		if (cache != null && key != null && key.length() > 0) {
			if (ConnectivityUtil.isNetworkAvailable() && cache.isCached(key)) {
				final String filePath = cache.getFilePath(key);
				if (filePath != null && filePath.length() > 0) {
					final File file = new File(filePath);
					final CacheVerifier verifier;
					if (file.exists()) {
						verifier = new CacheVerifier(this, key, filePath);
					} else {
						verifier = null;
						cache.setCompleted(key, false);
						cache.setStatus(key, CacheState.READY);
					}
					if (verifier != null) {
						new BackgroundTask(verifier).execute(filePath);
					}
				}
				return true;
			}
		}
		return false;
	}

	final void broadcastSaved(String filename) {
		final Intent intentAudioCacheSaved = new Intent();
		intentAudioCacheSaved.setAction("com.obleno.aghani.AudioCache.broadcast.SAVED");
		intentAudioCacheSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentAudioCacheSaved.putExtra("com.obleno.aghani.extra.FILENAME", filename);
		this.sendBroadcast(intentAudioCacheSaved);
	}

	final void broadcastLoaded(String filename) {
		final Intent intentAudioCacheLoaded = new Intent();
		intentAudioCacheLoaded
				.setAction("com.obleno.aghani.AudioCache.broadcast.LOADED");
		intentAudioCacheLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		intentAudioCacheLoaded
				.putExtra("com.obleno.aghani.extra.FILENAME", filename);
		this.sendBroadcast(intentAudioCacheLoaded);
	}

	final void broadcastCancelled(String filename) {
		final Intent intentAudioCacheCancelled = new Intent();
		intentAudioCacheCancelled.setAction("com.obleno.aghani.AudioCache.broadcast.CANCELLED");
		intentAudioCacheCancelled.addCategory(Intent.CATEGORY_DEFAULT);
		intentAudioCacheCancelled
				.putExtra("com.obleno.aghani.extra.FILENAME", filename);
		this.sendBroadcast(intentAudioCacheCancelled);
	}

	final void broadcastFileError(String file) {
		final Intent intentAudioCacheError = new Intent();
		intentAudioCacheError.setAction("com.obleno.aghani.AudioCache.broadcast.ERROR");
		intentAudioCacheError.addCategory(Intent.CATEGORY_DEFAULT);
		intentAudioCacheError.putExtra("com.obleno.aghani.extra.FILE", file);
		this.sendBroadcast(intentAudioCacheError);
	}

	CacheListener listener;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

	/**
	 * From Android 13 (TIRAMISU) on, the receivers are registered as not exported, so other apps
	 * cannot send them broadcasts; older releases use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate() {
		// A null cache, or the shared EMPTY instance, is replaced with a fresh map before the
		// listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		// The null checks keep each receiver from being registered twice; onDestroy sets them back
		// to null.
		if (downloaderReceiver == null) {
			final IntentFilter filterFileDownloader = new IntentFilter(
					"com.obleno.aghani.FileDownloader.broadcast.DOWNLOADED");
			filterFileDownloader
					.addAction("com.obleno.aghani.FileDownloader.broadcast.DOWNLOADING");
			filterFileDownloader
					.addAction("com.obleno.aghani.FileDownloader.broadcast.CANCELLED");
			filterFileDownloader
					.addAction("com.obleno.aghani.FileDownloader.broadcast.ERROR");
			filterFileDownloader.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filterFileDownloader);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter filterFileSaver = new IntentFilter(
					"com.obleno.aghani.AudioCacheSaver.broadcast.SAVED");
			filterFileSaver
					.addAction("com.obleno.aghani.AudioCacheSaver.broadcast.CANCELLED");
			filterFileSaver
					.addAction("com.obleno.aghani.AudioCacheSaver.broadcast.ERROR");
			filterFileSaver.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filterFileSaver);
				// The state fields start empty together with their receiver, so no incoming result
				// can match a leftover name.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filterFileLoader = new IntentFilter(
					"com.obleno.aghani.AudioCacheLoader.broadcast.LOADED");
			filterFileLoader
					.addAction("com.obleno.aghani.AudioCacheLoader.broadcast.CANCELLED");
			filterFileLoader
					.addAction("com.obleno.aghani.AudioCacheLoader.broadcast.ERROR");
			filterFileLoader.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filterFileLoader);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * The receivers are unregistered before the final save, so this service never sees that save's
	 * outcome. The order matters: clearing savingFile first means startSave's same-name check
	 * cannot skip the save, and cache is nulled only afterwards because startSave needs it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// If currentFile is empty, this call does nothing.
		startSave(currentFile);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE use a default file name when none
	 * is given, and START and SET_ITEM start no work here. START_NOT_STICKY means the system will
	 * not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.obleno.aghani.AudioCache.action.START")) {
		} else if (action.equals("com.obleno.aghani.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
			if(filename == null || filename.length() == 0){
				filename = "com.obleno.aghani_cache.dat";
			}
			startSave(filename);
		} else if (action.equals("com.obleno.aghani.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.obleno.aghani.extra.FILENAME");
			if(filename == null || filename.length() == 0){
				filename = "com.obleno.aghani_cache.dat";
			}
			startLoad(filename);
		} else if (action.equals("com.obleno.aghani.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.obleno.aghani.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.obleno.aghani.extra.FROM_URI"),
					intent.getBooleanExtra("com.obleno.aghani.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.obleno.aghani.extra.AUTOPLAY", false));
		} else if (action.equals("com.obleno.aghani.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.obleno.aghani.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

}

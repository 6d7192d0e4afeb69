/*
 * Reconciles the cache service's per-track records with the activity's playlist and with what the
 * audio service is doing, on a background thread. doInBackground walks each playlist index and
 * does three things. It resets completed entries whose file can't be used. It starts downloads for
 * queued entries when online. It stops, or marks playing, streaming or paused, entries by
 * comparing them with the service's current item. It returns whether any record changed, and
 * onPostExecute redraws the list only in that case and only if the task wasn't cancelled.
 * audioActivity must be assigned before execute, since both threads read it.
 */
package com.obleno.aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
        // True once any cache record was changed in this pass, meaning the list must be redrawn.
        boolean isPlaylistAdapterDirty;
        // With no playlist or no bound cache service there is nothing to reconcile, and the result
        // is false.
        if (audioActivity.playlist == null || audioActivity.audioCacheService == null) {
            isPlaylistAdapterDirty = false;
        } else {
            // Storage and network are sampled once per pass, not once per item.
            boolean storageAvailable = ConnectivityUtil.isStorageAvailable();
            boolean isConnected = ConnectivityUtil.isNetworkAvailable();
            // With no audio service only the stale-completion check in the else branch runs, and
            // no play state is written.
            if (audioActivity.audioService != null) {
                boolean isCurrentPlaylist = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                // When the service plays a different playlist, isCurrentPlaylist is false, so no
                // entry is marked playing, streaming or paused below.
                AudioItem currentItem = isCurrentPlaylist ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistCount = audioActivity.playlist.size();
                int i = 0;
                isPlaylistAdapterDirty = false;
                while (i < playlistCount) {
                    // Cancelling stops the walk at the next index; changes already made stay in
                    // the cache service.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = audioActivity.playlist.getItem(i);
                    if (item != null) {
                        String cacheUrl = item.getUri();
                        boolean isCurrent = item.isSame(currentItem);
                        if (audioActivity.audioCacheService.contains(cacheUrl)) {
                            CacheItem cacheItem = audioActivity.audioCacheService.getItem(cacheUrl);
                            // A completed entry whose cached file can't be used is reset
                            if (cacheItem.isCompleted() && !(storageAvailable && audioActivity.isTrackCached(cacheUrl))) {
                                audioActivity.audioCacheService.setCompleted(cacheUrl, false);
                                isPlaylistAdapterDirty = true;
                            }
                            CacheState state = cacheItem.getState();
                            // A queued entry starts a download only when online, and only if the
                            // item is downloadable and not a live stream.
                            if (isConnected && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                    audioActivity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrent) {
                                    audioActivity.audioCacheService.setStatus(cacheUrl, CacheState.STOPPED);
                                    isPlaylistAdapterDirty = true;
                                }
                            }
                        }
                        // setStatus runs here whether or not contains() was true, and each call
                        // marks the list dirty, so a current track that is playing or paused
                        // always triggers a redraw.
                        if (isCurrentPlaylist && isCurrent) {
                            if (audioActivity.audioService.isPlaying()) {
                                if (audioActivity.audioService.isStreaming()) {
                                    audioActivity.audioCacheService.setStatus(cacheUrl, CacheState.STREAMING);
                                    isPlaylistAdapterDirty = true;
                                } else {
                                    audioActivity.audioCacheService.setStatus(cacheUrl, CacheState.PLAYING);
                                    isPlaylistAdapterDirty = true;
                                }
                            } else if (audioActivity.audioService.isPaused()) {
                                audioActivity.audioCacheService.setStatus(cacheUrl, CacheState.PAUSED);
                                isPlaylistAdapterDirty = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                int playlistCount = audioActivity.playlist.size();
                int i = 0;
                isPlaylistAdapterDirty = false;
                while (i < playlistCount) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = audioActivity.playlist.getItem(i);
                    if (item != null) {
                        String cacheUrl = item.getUri();
                        if (audioActivity.audioCacheService.contains(cacheUrl)) {
                            CacheItem cacheItem = audioActivity.audioCacheService.getItem(cacheUrl);
                            if (cacheItem.isCompleted() && !(storageAvailable && audioActivity.isTrackCached(cacheUrl))) {
                                audioActivity.audioCacheService.setCompleted(cacheUrl, false);
                                isPlaylistAdapterDirty = true;
                            }
                        }
                    }
                    i++;
                }
            }
        }
        // Boxed because the raw AsyncTask passes its result as an Object.
        return new Boolean(isPlaylistAdapterDirty);
    }

    /**
     * Nothing to undo here, because AsyncTask calls onCancelled instead of onPostExecute once the
     * task is cancelled.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean refreshNeeded = (Boolean) result;
        if (!isCancelled() && refreshNeeded.booleanValue()) {
            // The adapter is null when no list adapter is set, and then nothing is redrawn.
            BaseAdapter adapter = (BaseAdapter) audioActivity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Not set by any constructor, so the caller assigns it before execute.
     */
    Audio63144 audioActivity;
}

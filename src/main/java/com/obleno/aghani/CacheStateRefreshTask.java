/*
 * Walks the activity's playlist on a background thread and corrects each track's cache entry.
 * Completed flags are dropped when the network or cached file is gone, and stale PLAYING or
 * STREAMING entries become STOPPED. Queued downloadable tracks start downloading when transfers
 * are allowed, and the service's current track gets PLAYING, STREAMING or PAUSED. Without a
 * playback service, only completed flags are checked. The returned flag tells onPostExecute
 * whether the list must redraw.
 */
package com.obleno.aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Brings the cache entries of the playlist in line with the current playback state.
 */
final class CacheStateRefreshTask extends AsyncTask<Object, Object, Object> {
    /**
     * The constructor leaves this null, so the caller assigns it before execute. It is read both
     * on the background thread and in onPostExecute.
     */
    Audio63148 activity;

    CacheStateRefreshTask() {
    }

    @Override
    protected final Object doInBackground(Object... params) {
        boolean stateChanged = false;
        // A missing playlist or cache service ends the run at once with false, and no entry is
        // touched.
        if (this.activity.playlist == null || this.activity.audioCacheService == null) {
        } else {
            boolean changed;
            // Read once per run, so every track sees the same network and transfer checks.
            boolean networkAvailable = ConnectivityUtil.isNetworkAvailable();
            boolean allowTransfers = ConnectivityUtil.isTransferAllowed();
            if (this.activity.audioService != null) {
                boolean updated;
                boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // When the service is playing another playlist, the empty item stands in for the
                // current track, so the later current-track branch is skipped for every track.
                AudioItem currentTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                changed = false;
                int size = this.activity.playlist.size();
                // Cancellation is checked before each track. Entries already changed stay changed,
                // and the partial result is still returned.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem track = this.activity.playlist.getItem(i);
                    if (track != null) {
                        String cacheUrl = track.getUri();
                        boolean isSameAsCurrent = track.isSame(currentTrack);
                        if (this.activity.audioCacheService.contains(cacheUrl)) {
                            CacheItem cache = this.activity.audioCacheService.getItem(cacheUrl);
                            if (cache.isCompleted()) {
                                // A completed entry keeps its flag only while the network is up
                                // and the cached file exists. Otherwise the flag is cleared.
                                if (!(networkAvailable && this.activity.isCached(cacheUrl))) {
                                    this.activity.audioCacheService.setCompleted(cacheUrl, false);
                                    changed = true;
                                }
                            }
                            CacheState state = cache.getState();
                            // When transfers are allowed, QUEUED entries are downloaded instead of
                            // being checked for a stale playing status.
                            if (!allowTransfers || state != CacheState.QUEUED) {
                                // Example: if track 2 is still marked PLAYING while the service is
                                // on track 3 of the same playlist, track 2 is set to STOPPED.
                                // Track 3 keeps its state here and is rewritten below.
                                if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isSameAsCurrent)) {
                                    this.activity.audioCacheService.setStatus(cacheUrl, CacheState.STOPPED);
                                    updated = true;
                                } else {
                                    // updated carries the running value of changed forward, so a
                                    // branch that changes nothing never turns an earlier true back
                                    // to false.
                                    updated = changed;
                                }
                            } else if (!track.isDownloadable() || track.getTrackType().isLocal()) {
                                // Queued tracks that are local or not downloadable are skipped.
                                updated = changed;
                            } else {
                                // Starting a download does not count as a change, so changed keeps
                                // its earlier value.
                                this.activity.audioCacheService.download(track.getUri(), false, false);
                                updated = changed;
                            }
                            changed = updated;
                        }
                        // Runs whether or not the cache held the URL.
                        if (isCurrentPlaylist && isSameAsCurrent) {
                            // If the service is neither playing nor paused, the current track's
                            // status is left as it was.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(cacheUrl, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(cacheUrl, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(cacheUrl, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no service, no track can be judged current, so only the completed-flag
                // check runs.
                changed = false;
                int size = this.activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem track = this.activity.playlist.getItem(i);
                    if (track != null) {
                        String cacheUrl = track.getUri();
                        if (this.activity.audioCacheService.contains(cacheUrl) && this.activity.audioCacheService.getItem(cacheUrl).isCompleted()) {
                            if (!(networkAvailable && this.activity.isCached(cacheUrl))) {
                                this.activity.audioCacheService.setCompleted(cacheUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            stateChanged = changed;
        }
        // The boxed Boolean becomes the argument that onPostExecute receives.
        return new Boolean(stateChanged);
    }

    @Override
    protected final void onPostExecute(Object isStateChange) {
        // A cancelled task or a run with no change skips the redraw. The adapter is cast to
        // BaseAdapter so notifyDataSetChanged can be called.
        if (!isCancelled() && ((Boolean) isStateChange).booleanValue()) {
            ListAdapter adapter = this.activity.getListAdapter();
            if (adapter != null) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancellation does nothing further, and entries already changed are not rolled back.
     */
    @Override
    protected final void onCancelled() {
    }
}

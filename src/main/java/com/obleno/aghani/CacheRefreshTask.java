package com.obleno.aghani;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Matches cache entries against storage, network and playback state off the UI thread, and returns
 * whether any entry changed. audioActivity must be set before execute.
 */
final class CacheRefreshTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] paramVarArgs) {
        boolean flag1;
        // Without a playlist or a cache service, nothing is checked and the result is false.
        if (audioActivity.playlist == null || audioActivity.audioCacheService == null) {
            if (audioActivity.playlist != null) {
                AudioCacheService audioCacheService = audioActivity.audioCacheService;
            }
            flag1 = false;
        } else {
            // Storage and network are checked once per run, not once per item.
            boolean flag2 = ConnectivityUtil.isStorageAvailable();
            boolean flag3 = ConnectivityUtil.isNetworkAvailable();
            if (audioActivity.audioService != null) {
                boolean flag5 = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                // When the service plays a different playlist, flag5 is false, so no entry is
                // marked playing, streaming or paused below.
                AudioItem audioItem = flag5 ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                int i = audioActivity.playlist.size();
                int j = 0;
                flag1 = false;
                while (j < i) {
                    // Checked before each item. Changes already made stay, and the result counts
                    // them.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem1 = audioActivity.playlist.getItem(j);
                    if (audioItem1 != null) {
                        String str1 = audioItem1.getUri();
                        boolean flag6 = audioItem1.isSame(audioItem);
                        if (audioActivity.audioCacheService.contains(str1)) {
                            CacheItem localCacheItem = audioActivity.audioCacheService.getItem(str1);
                            // A completed entry whose cached file can't be used is reset
                            if (localCacheItem.isCompleted() && !(flag2 && audioActivity.isTrackCached(str1))) {
                                // If storage is unavailable, every completed entry is reset: three
                                // completed entries give three resets and a true result.
                                audioActivity.audioCacheService.setCompleted(str1, false);
                                flag1 = true;
                            }
                            CacheState localCacheState = localCacheItem.getState();
                            // A queued entry starts downloading only when the network is up, and
                            // never for non-HTTP items or live streams.
                            if (flag3 && localCacheState == CacheState.QUEUED) {
                                if (audioItem1.isDownloadable() && !audioItem1.getTrackType().isLiveStream()) {
                                    audioActivity.audioCacheService.download(audioItem1.getUri(), false, false);
                                }
                            } else if (localCacheState == CacheState.PLAYING || localCacheState == CacheState.STREAMING) {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // current item of this playlist is stopped.
                                if (!flag5 || !flag6) {
                                    audioActivity.audioCacheService.setStatus(str1, CacheState.STOPPED);
                                    flag1 = true;
                                }
                            }
                        }
                        // This runs whether or not the cache holds the URL. It sets the flag on
                        // every pass even if the status is unchanged, so the list redraws on each
                        // run while playing or paused.
                        if (flag5 && flag6) {
                            if (audioActivity.audioService.isPlaying()) {
                                if (audioActivity.audioService.isStreaming()) {
                                    audioActivity.audioCacheService.setStatus(str1, CacheState.STREAMING);
                                    flag1 = true;
                                } else {
                                    audioActivity.audioCacheService.setStatus(str1, CacheState.PLAYING);
                                    flag1 = true;
                                }
                            } else if (audioActivity.audioService.isPaused()) {
                                audioActivity.audioCacheService.setStatus(str1, CacheState.PAUSED);
                                flag1 = true;
                            }
                        }
                    }
                    j++;
                }
            } else {
                // Without AudioService only completed entries are checked; playback states are
                // left alone.
                int k = audioActivity.playlist.size();
                int l = 0;
                flag1 = false;
                while (l < k) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem2 = audioActivity.playlist.getItem(l);
                    if (audioItem2 != null) {
                        String str2 = audioItem2.getUri();
                        if (audioActivity.audioCacheService.contains(str2)) {
                            CacheItem localCacheItem1 = audioActivity.audioCacheService.getItem(str2);
                            if (localCacheItem1.isCompleted() && !(flag2 && audioActivity.isTrackCached(str2))) {
                                audioActivity.audioCacheService.setCompleted(str2, false);
                                flag1 = true;
                            }
                        }
                    }
                    l++;
                }
            }
        }
        return new Boolean(flag1);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object paramObject) {
        Boolean localBoolean = (Boolean) paramObject;
        // A cancelled run, or one with no changes, skips the redraw.
        if (!isCancelled() && localBoolean.booleanValue()) {
            BaseAdapter localBaseAdapter = (BaseAdapter) audioActivity.getListAdapter();
            if (localBaseAdapter != null) {
                localBaseAdapter.notifyDataSetChanged();
            }
        }
    }

    Audio63144 audioActivity;
}

/*
 * Owns at most one MediaPlayer. Each track change releases the old player, builds a new one and
 * prepares it asynchronously, and onPrepared starts it. The source is picked per track: an asset
 * descriptor from the playlist folder, the cached file when the bound AudioCacheService reports
 * the URI cached, and otherwise the URI itself, streamed. Every state change goes through
 * setState, which hands the state to the playlist and then broadcasts it. Actions do nothing until
 * a screen has called setPlaylist.
 */
package com.obleno.aghani;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over, with one MediaPlayer at a time: bundled
 * tracks from the playlist's folder in assets, downloaded tracks from the cache, others from their
 * URI. Screens bind it for its state and send it the play, pause, stop, next and previous actions;
 * it answers with STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
 * ERROR broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String ACTION_PLAY = "com.obleno.aghani.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obleno.aghani.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obleno.aghani.audio.action.STOP";
    private static final String ACTION_NEXT = "com.obleno.aghani.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.obleno.aghani.audio.action.PREVIOUS";

    private Playlist playlist;
    /** The item the player holds; null until the first track is played. */
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    /**
     * Set only between onPrepared and the next release; getDuration, getPosition and seekTo use
     * the player only while it is true.
     */
    private boolean prepared;
    /** True when the current track plays from its remote URI, not from assets or the cache. */
    private boolean streaming;
    /** True while a play action for the paused track resumes it instead of starting it over. */
    private boolean autoResume;
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * Null until the binding connects and again after it drops; prepareCurrentItem then streams
     * the track instead of reading the cache.
     */
    AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache service stays bound for this service's whole life and is unbound in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding, so no playback outlives the service.
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns the start flag.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives -1, and play treats that as a request for the playlist's
            // current track.
            play(intent.getIntExtra("com.obleno.aghani.extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // The playlist moves first, and prepareCurrentItem then plays whatever it now holds,
            // or stops if it holds nothing.
            playlist.next(AdvanceReason.MANUAL);
            prepareCurrentItem();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            prepareCurrentItem();
        }
        // After the process is killed, the service is not restarted until something starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the playlist's current track when index is not valid (the
     * first in play order when there is none). The paused track resumes while autoResume is set.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // Worked example: index 3 in a five-track list becomes the current track. With -1, the
        // current index is kept if it is valid; otherwise a MANUAL advance picks the first track
        // in play order.
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else if (!playlist.isValidIndex(playlist.getCurrentIndex()))
            playlist.next(AdvanceReason.MANUAL);
        // Resuming needs all three conditions: the service is paused, autoResume is set, and the
        // same track is still current. Anything else rebuilds the player and starts from the
        // beginning. autoResume is not cleared by resuming.
        if (state == PlaybackState.Paused && autoResume
                && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            prepareCurrentItem();
        }
    }

    private void pause() {
        // Pausing is ignored while Preparing or Stopped, so a pause during preparation does not
        // stop onPrepared from starting the track.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            autoResume = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    /**
     * Starts preparing the playlist's current item in a new player; onPrepared starts it.
     */
    private void prepareCurrentItem() {
        // Releasing first keeps at most one player alive and clears prepared before the new track
        // begins.
        release();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        setState(PlaybackState.Preparing);
        // The track and title broadcasts go out before the source is opened, so screens show the
        // title even when opening fails and onError reports it.
        sendBroadcast(newBroadcast("com.obleno.aghani.broadcast.TRACK_CHANGED"));
        sendBroadcast(newBroadcast("com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.obleno.aghani.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        String uri = currentItem.getUri();
        // Reset for every track, so a cached or asset track never keeps the flag from an earlier
        // stream.
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                // The asset path joins the folder and the URI; for example, folder "songs" and uri
                // "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.getFolder() + "/" + uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else if (cacheService != null && cacheService.isCached(uri)) {
                mediaPlayer.setDataSource(cacheService.getFilePath(uri));
            } else {
                streaming = true;
                mediaPlayer.setDataSource(uri);
            }
            // Returns at once; onPrepared or onError follows on the main thread later.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An open failure takes the same path as a player error: it stops, and it broadcasts
            // ERROR with the title.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared even when no player existed, so the getters return -1 after any release.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist gets the new state before the broadcast is sent, so a receiver reading the
        // playlist sees it.
        refreshPlaylist();
        sendBroadcast(newBroadcast("com.obleno.aghani.broadcast.STATE_CHANGED")
                .putExtra("com.obleno.aghani.extra.STATE", newState.name()));
    }

    private static Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // prepared is set before Playing is broadcast, so a screen reacting to Playing can already
        // read the duration.
        prepared = true;
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on by the playlist's order and repeat mode, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // next returns false when the order and repeat mode leave no further track; stop then
        // releases the player.
        if (playlist != null && playlist.next(AdvanceReason.COMPLETED))
            prepareCurrentItem();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Stopped first: the screens blank the title on Stopped, then show the message.
        stop();
        sendBroadcast(newBroadcast("com.obleno.aghani.broadcast.ERROR").putExtra(
                "com.obleno.aghani.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, getNowPlayingText())));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Swapping the playlist does not touch the player; the playing item continues until the
        // next prepare.
        this.playlist = playlist;
    }

    /**
     * Gives the held playlist the player's state, so its current row shows it.
     */
    void refreshPlaylist() {
        if (playlist != null)
            playlist.setPlayerState(state);
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    PlaybackState getState() {
        return state;
    }

    /**
     * @return true until the first track is played.
     */
    boolean isIdle() {
        // currentItem survives stop, so stopping does not make the service idle again. It becomes
        // null only when prepareCurrentItem finds no current track.
        return currentItem == null;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStreaming() {
        return streaming;
    }

    /**
     * @return the duration in milliseconds, -1 when no track is prepared.
     */
    int getDuration() {
        // Example: a prepared three-minute track returns 180000, and a track still preparing
        // returns -1.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * @return the position in milliseconds, -1 when no track is prepared.
     */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            // POSITION_CHANGED is sent only when a seek was issued, carrying the requested
            // position, not the one the player reached.
            sendBroadcast(newBroadcast("com.obleno.aghani.broadcast.POSITION_CHANGED")
                    .putExtra("com.obleno.aghani.extra.SEEK_POSITION", position));
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        // Gives an empty text rather than null when nothing was played, so the error message can
        // still be formatted.
        return currentItem != null ? currentItem.getTitle() : "";
    }

    RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported and setRepeatMode does nothing.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
    }

    PlayOrder getPlayOrder() {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }
}

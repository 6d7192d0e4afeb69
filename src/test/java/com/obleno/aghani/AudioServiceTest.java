/*
 * Drives AudioService through the intents its screens send, with ServiceHost doing the operating
 * system's part. setUp binds AudioService to get its instance and gives it a four-track playlist:
 * two assets, a missing asset and a remote file. Each step starts an intent and runs the host
 * until nothing is pending. Results are checked through the service's getters and through the
 * ordered state, error, title and position broadcasts that broadcasts() collects and clears.
 * MediaPlayer reports a fixed duration through ServiceHost, so the end of a track is reached by
 * advancing the main looper clock by that much.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * No server is started in this class; the remote track only serves to tell streaming from
     * playing a cached file.
     */
    private static final String REMOTE = "http://localhost:18080/remote_1.mp3";
    private Application app;
    private ServiceHost host;
    private AudioCacheService cache;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Taken from the host, which hands bound clients the binder of this same instance, so
        // cache edits below are seen by AudioService.
        cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
        // The START action is one the host registered a binder for; onServiceConnected only runs
        // when host.run() idles the main looper, so service stays null until then.
        app.bindService(new Intent("com.obleno.aghani.audio.action.START", null, app, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = (AudioService) ((ServiceBinder) binder).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.run();
        // Track types are three ASSET entries and one FILE; "missing.mp3" is the entry expected to
        // fail to prepare.
        playlist = new PlaylistExpander("Audio63144/playlist_469571_503402_63144", "Tones")
                .withTracks(new String[] {"tone_1.mp3", "tone_2.mp3", "missing.mp3", REMOTE},
                        new String[] {"Tone one", "Tone two", "Missing", "Remote"}, new String[] {"", "", "", ""},
                        new String[] {"ASSET", "ASSET", "ASSET", "FILE"})
                .build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) throws Exception {
        // startService is only recorded; host.run() delivers it. Actions that ignore the index are
        // sent with -1.
        app.startService(new Intent(action, null, app, AudioService.class)
                .putExtra("com.obleno.aghani.extra.TRACK_INDEX", index));
        host.run();
    }

    /** The extras the screens' receivers read, in the order broadcast since the last call. */
    private List<String> broadcasts() {
        // Each known action is turned into one string and any other broadcast is skipped; a
        // position comes out as "at N", with -1 when the extra is absent.
        List<String> seen = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.obleno.aghani.broadcast.STATE_CHANGED".equals(intent.getAction()))
                seen.add(intent.getStringExtra("com.obleno.aghani.extra.STATE"));
            else if ("com.obleno.aghani.broadcast.ERROR".equals(intent.getAction()))
                seen.add(intent.getStringExtra("com.obleno.aghani.extra.ERROR_MESSAGE"));
            else if ("com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction()))
                seen.add(intent.getStringExtra("com.obleno.aghani.extra.NOW_PLAYING_TEXT"));
            else if ("com.obleno.aghani.broadcast.POSITION_CHANGED".equals(intent.getAction()))
                seen.add("at " + intent.getIntExtra("com.obleno.aghani.extra.SEEK_POSITION", -1));
        }
        // Clearing makes the next call report only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return seen;
    }

    @Test
    public void playsPausesResumesSkipsAndStops() throws Exception {
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Tone one", "Playing"), broadcasts());
        // The duration equals the value ServiceHost's media info provider gives every data source.
        assertEquals(ServiceHost.MEDIA_DURATION_MILLIS, service.getDuration());
        send(service.getPauseAction(), -1);
        // Only Paused and Playing are expected, with no Preparing, so playing the same index after
        // a pause resumes instead of restarting.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Paused", "Playing"), broadcasts());
        send(service.getNextAction(), -1);
        assertEquals(List.of("Preparing", "Tone two", "Playing"), broadcasts());
        send(service.getPreviousAction(), -1);
        assertEquals("Tone one", service.getNowPlayingText());
        // Drains the broadcasts from the previous and previous-track steps so the next assertion
        // sees only seek and stop.
        broadcasts();
        service.seekTo(500);
        send(service.getStopAction(), -1);
        // The seek is expected to broadcast its position before the stop, and the position reads
        // -1 once stopped.
        assertEquals(List.of("at 500", "Stopped"), broadcasts());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completionFollowsRepeatMode() throws Exception {
        // ONE_TRACK replays index 1; ALL_TRACKS on the last index 3 wraps to index 0; OFF on the
        // last index just stops.
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertEquals(List.of("Preparing", "Tone two", "Playing"), completeTrack(1));
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertEquals(List.of("Preparing", "Tone one", "Playing"), completeTrack(3));
        playlist.setRepeatMode(RepeatMode.OFF);
        assertEquals(List.of("Stopped"), completeTrack(3));
    }

    /** Plays the track at index to its end; returns what was broadcast at the end. */
    private List<String> completeTrack(int index) throws Exception {
        send(service.getPlayAction(), index);
        broadcasts();
        // Advancing the main looper clock by the reported duration lets the shadow MediaPlayer
        // reach completion of the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceHost.MEDIA_DURATION_MILLIS));
        return broadcasts();
    }

    @Test
    public void remoteTrackPlaysFromTheCacheOnceDownloaded() throws Exception {
        // Uncached, the remote track is expected to stream; marking a file path and completion in
        // the cache makes the next play use the file instead.
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        File file = File.createTempFile("remote", ".mp3");
        cache.setFilePath(REMOTE, file.getPath());
        cache.setCompleted(REMOTE, true);
        send(service.getPlayAction(), 3);
        assertFalse(service.isStreaming());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackThatFailsToPrepareBroadcastsError() throws Exception {
        send(service.getPlayAction(), 2);
        // The expected order puts the title before Stopped, and the error message last.
        assertEquals(List.of("Preparing", "Missing", "Stopped", "Unable to play Missing"), broadcasts());
    }
}

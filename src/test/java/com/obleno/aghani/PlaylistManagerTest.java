/*
 * Tests playlist building and the per-screen PlaylistManager services. Playlists come from
 * string-array resources named by screen id; send() composes a manager's action, target class and
 * resource-id extras, and run() starts it through ServiceHost and returns the last broadcast. Each
 * manager's static current playlist is read and written by reflection in current(), so a test can
 * seed one, clear it and inspect what a LOAD or EXPAND left behind. Cases cover save and load for
 * every manager, missing, stale and unreadable files, expansion over HTTP from a local
 * MediaServer, and advancing by repeat mode and shuffle.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.MediaServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.obleno.aghani.PlaylistManager.extra.";
    /**
     * Each id names a class Audio<id>_PlaylistManager and its action prefix; every one is expected
     * to answer the same actions and extras.
     */
    private static final String[] MANAGERS = { "63144", "63148", "63149", "63153", "63156", "63158", "63193" };

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(app);
    }

    private Playlist build(String screen, boolean withTracks) {
        PlaylistBuilder builder = new PlaylistBuilder(app)
                .setPlaylistId("Audio" + screen + "/playlist_469571_503402_" + screen);
        // Without tracks the playlist has only its id; the EXPAND tests start from such a playlist
        // and expect the manager to fill it.
        if (withTracks)
            builder.setTracks(app, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"),
                    array(screen, "types"));
        return builder.build();
    }

    private int array(String screen, String kind) {
        // getIdentifier returns 0 when no array of that name exists, so a missing resource shows
        // up as a failed build or load, not here.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent send(String manager, String action, String screen, String filename) throws Exception {
        Intent intent = new Intent("com.obleno.aghani.Audio" + manager + ".PlaylistManager.action." + action)
                .setClassName(app, "com.obleno.aghani.Audio" + manager + "_PlaylistManager")
                .putExtra(EXTRA + "FILENAME", filename);
        // The resource suffix is the lower-cased kind, except TRACK_TYPES, whose arrays end in
        // "types".
        for (String kind : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" })
            intent.putExtra(EXTRA + kind + "_RES_ID", array(screen, kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase()));
        // Always set, which is why the expand test can expect PLAYLIST_SAVED as well as
        // PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent run(Intent intent) throws Exception {
        // Clearing first stops host.run() from also delivering intents left over from earlier
        // steps.
        shadowOf(app).clearStartedServices();
        app.startService(intent);
        host.run();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Broadcasts are never cleared, so the list grows across calls; only the last one is
        // returned, or null if there are none.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Both methods are static and invoked with a null receiver; with set false the current
     * playlist is only read.
     */
    private static Playlist current(String manager, Playlist playlist, boolean set) throws Exception {
        Class<?> type = Class.forName("com.obleno.aghani.Audio" + manager + "_PlaylistManager");
        if (set) {
            Method setter = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setter.setAccessible(true);
            setter.invoke(null, playlist);
        }
        Method getter = type.getDeclaredMethod("getCurrentPlaylist");
        getter.setAccessible(true);
        return (Playlist) getter.invoke(null);
    }

    @Test
    public void buildsFromArraysWithBundledAssetsInThePlaylistFolder() throws Exception {
        Playlist playlist = build("63148", true);
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).getTrackType().isLiveStream());
        // The 63148 arrays are expected not to be expandable while the 63144 ones are.
        assertFalse(Playlist.isExpandable(app, array("63148", "types"), array("63148", "files")));
        assertTrue(Playlist.isExpandable(app, array("63144", "types"), array("63144", "files")));
        // openFd throws if the asset is absent, so this proves the item's file sits under the
        // playlist's folder.
        assertNotNull(app.getAssets().openFd(playlist.getFolder() + "/" + playlist.getItem(1).getUri()));
    }

    @Test
    public void everyManagerSavesAndLoadsItsPlaylist() throws Exception {
        for (String manager : MANAGERS) {
            // The same 63153 resources for every manager, so only the manager class varies between
            // rounds.
            Playlist saved = build("63153", true);
            current(manager, saved, true);
            String file = "Audio" + manager + "_playlist.json";
            assertTrue(manager, run(send(manager, "SAVE", "63153", file)).getAction().endsWith("PLAYLIST_SAVED"));
            // Cleared before LOAD, so the playlist read afterwards can only have come from the
            // saved file.
            current(manager, null, true);
            Intent loaded = run(send(manager, "LOAD", "63153", file));
            assertTrue(manager, loaded.getAction().endsWith("PLAYLIST_LOADED"));
            Playlist playlist = current(manager, null, false);
            assertTrue(playlist.isSamePlaylist(saved));
            assertEquals(saved.size(), playlist.size());
            assertTrue(AudioItem.areSame(saved.getItem(3), playlist.getItem(3)));
        }
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // An absent file must end in PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent missing = run(send("63156", "LOAD", "63156", "none.json"));
        assertTrue(missing.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        current("63156", build("63156", true), true);
        run(send("63156", "SAVE", "63156", "old.json"));
        // Sleeping 5 ms between save and load puts the file's age past the 1 ms maximum age given
        // to the load, which must answer STALE.
        Thread.sleep(5);
        Intent stale = send("63156", "LOAD", "63156", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        Intent result = run(stale);
        assertTrue(result.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
    }

    private boolean busy(String manager) throws Exception {
        // isLoadingOrExpanding is private and static, so it is reached by reflection; after a
        // failed load it must report false, i.e. the failure does not leave the manager busy.
        Method check = Class.forName("com.obleno.aghani.Audio" + manager + "_PlaylistManager")
                .getDeclaredMethod("isLoadingOrExpanding", ContextWrapper.class);
        check.setAccessible(true);
        return (Boolean) check.invoke(null, app);
    }

    @Test
    public void unreadableFileEndsTheLoadInError() throws Exception {
        // One private app file read by every manager in turn; its contents are not a playlist, so
        // each load must end in ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (String manager : MANAGERS) {
            Intent result = run(send(manager, "LOAD", "63153", "broken.json"));
            assertTrue(manager, result.getAction().endsWith("PLAYLIST_NOT_LOADED"));
            assertEquals(manager, "ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
            assertFalse(manager, busy(manager));
        }
    }

    @Test
    public void expandsRemotePlaylistFromTheServerAndSavesIt() throws Exception {
        // Fixed port 18080, matching the remote URLs the expanded playlist is expected to hold;
        // the finally block stops the server even when run() throws.
        MediaServer server = new MediaServer(18080, new File("stubs/media"), 1000L);
        try {
            current("63144", build("63144", false), true);
            run(send("63144", "EXPAND", "63144", "Audio63144_playlist.json"));
        } finally {
            server.stop();
        }
        Set<String> actions = new HashSet<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            actions.add(broadcast.getAction().replaceAll(".*broadcast\\.", ""));
        assertTrue(actions.contains("PLAYLIST_EXPANDED") && actions.contains("PLAYLIST_SAVED"));
        Playlist expanded = current("63144", null, false);
        // Expansion is expected to grow the playlist to six items, the last being a downloadable
        // remote track.
        assertEquals(6, expanded.size());
        assertEquals("http://localhost:18080/remote_3.mp3", expanded.getItem(5).getUri());
        assertEquals("Remote track three", expanded.getItem(5).getTitle());
        assertTrue(expanded.getItem(5).isDownloadable());
    }

    @Test
    public void unreachableServerGivesAnExpansionError() throws Exception {
        current("63156", build("63156", false), true);
        // No server runs here, so expansion must fail; the status is checked both on the broadcast
        // and through readStatus.
        Intent result = run(send("63156", "EXPAND", "63156", "Audio63156_playlist.json"));
        assertTrue(result.getAction().endsWith("broadcast.ERROR"));
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio63156_PlaylistManager.readStatus(app));
    }

    @Test
    public void advancesByRepeatModeAndShuffleOrder() {
        Playlist playlist = build("63148", true);
        // With repeat off on the last of four items, a completion does not advance: next returns
        // false and the index stays at 3.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK replays on completion, yet a manual next still wraps from 3 to 0, and previous
        // from 0 wraps back to 3.
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.next(AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setPlayOrder(PlayOrder.SHUFFLE);
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        // Eight completions with shuffle and ALL_TRACKS are expected to reach all four indices.
        for (int i = 0; i < 8; i++) {
            assertTrue(playlist.next(AdvanceReason.COMPLETED));
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(4, visited.size());
    }
}

/*
 * Exercises AudioCacheService under Robolectric against a local MediaServer that serves files from
 * stubs/media. Each test drives the service through onStartCommand or its public methods, then
 * blocks in await for the matching broadcast before checking cache state, files and extras. await
 * does the system's part: it creates and starts any service the code under test asks for and runs
 * the main looper, polling until the named broadcast appears or ten seconds pass. setUp and
 * tearDown give every test its own server and a freshly created service.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers for services started while awaiting, keyed by class name, so a later intent for
     * the same class reaches the instance already created instead of a second one.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private MediaServer server;
    private int port;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // url() uses the port read back from the server on the next line, not the 0 passed here.
        server = new MediaServer(0, new File("stubs/media"), 5000L);
        port = server.getPort();
        // The service is created but never started through the system; send() calls onStartCommand
        // on it directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private String url(String path) {
        return "http://localhost:" + port + "/" + path;
    }

    /**
     * Going straight to onStartCommand means this intent is not recorded as a started service, so
     * await only ever sees intents the service itself starts.
     */
    private void send(String action, String uri, boolean autoPlay) {
        service.onStartCommand(new Intent("com.obleno.aghani.AudioCache.action." + action)
                .putExtra("com.obleno.aghani.extra.FROM_URI", uri)
                .putExtra("com.obleno.aghani.extra.AUTOPLAY", autoPlay), 0, 0);
    }

    /** Hands the started intents to their services and runs the main looper until the broadcast. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Intent await(String action) throws Exception {
        // If the deadline passes, null is returned; tests either assert non-null or read an extra
        // from it and fail there.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent started;
            // Robolectric only records startService calls, so every recorded intent is drained
            // here and delivered by hand before the looper runs.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                ServiceController controller = running.get(name);
                if (controller == null) {
                    // Raw Class cast because the class is only known by name at run time; the
                    // controller is built with the first intent and created once.
                    controller = Robolectric.buildService((Class) Class.forName(name), started).create();
                    running.put(name, controller);
                }
                // startId is increased before use, so each command gets a new id starting at 1.
                controller.withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                if (action.equals(intent.getAction())) {
                    // Removing the match keeps a later await for the same action, such as the
                    // repeated LOADED waits below, from finding this broadcast again; the method
                    // returns straight after, so iteration never continues over the changed list.
                    sent.remove(intent);
                    // a broadcast sent from a worker thread is recorded before it is posted to its
                    // receivers on the main looper
                    for (int i = 0; i < 5; i++) {
                        Thread.sleep(10);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    return intent;
                }
            }
            // Short pause between polls gives worker threads time to progress before the next
            // round of starts and looper idling.
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void downloadCachesTheTrackOnceAndDeleteRemovesIt() throws Exception {
        String uri = url("remote_1.mp3");
        // autoPlay is true here, and the test expects the DOWNLOADED broadcast to carry the same
        // flag back.
        send("DOWNLOAD", uri, true);
        Intent downloaded = await("com.obleno.aghani.AudioCache.broadcast.DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra("com.obleno.aghani.extra.AUTOPLAY", false));
        // The cached file must be at the path the service reports, equal to the TO_PATH extra, and
        // as long as the source file in stubs/media.
        File file = new File(service.getFilePath(uri));
        assertEquals(file.getPath(), downloaded.getStringExtra("com.obleno.aghani.extra.TO_PATH"));
        assertEquals(new File("stubs/media/remote_1.mp3").length(), file.length());
        assertTrue(service.isCached(uri));

        // A second download of a cached uri is expected to answer ALREADY_IN_CACHE instead of
        // fetching again, leaving the state READY.
        send("DOWNLOAD", uri, false);
        assertNotNull(await("com.obleno.aghani.AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheState.READY, service.getStatus(uri));

        // Delete is expected to remove both the file on disk and the entry itself, so contains()
        // is false afterwards and not just isCached().
        send("DELETE", uri, false);
        assertNotNull(await("com.obleno.aghani.AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.contains(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("live");
        // The test relies on this download still running once DOWNLOADING is broadcast, so
        // cancelDownload reaches it mid-transfer.
        send("DOWNLOAD", uri, false);
        assertNotNull(await("com.obleno.aghani.AudioCache.broadcast.DOWNLOADING"));
        service.cancelDownload(uri);
        // The cancellation comes back under a FileDownloader action rather than an AudioCache one,
        // and the partial file must be gone.
        assertNotNull(await("com.obleno.aghani.FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void htmlAnswerAndDeadServerEndInError() throws Exception {
        // Two failures: a page from the stub server that is not audio, and an address on port 1
        // that the test expects to be unreachable; both must end in ERROR with FILE set to the
        // requested uri.
        for (String uri : new String[] {url("not_audio.html"), "http://localhost:1/remote_1.mp3"}) {
            send("DOWNLOAD", uri, false);
            Intent error = await("com.obleno.aghani.AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra("com.obleno.aghani.extra.FILE"));
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void progressSurvivesSaveAndLoadOfTheCacheMap() throws Exception {
        // Loading a second map file is expected to save the current one first (SAVED, then
        // LOADED); "track" is then absent, and reloading the first file brings back its progress
        // of 1234.
        service.requestLoad("Audio63144_cache.dat");
        assertNotNull(await("com.obleno.aghani.AudioCache.broadcast.LOADED"));
        service.setProgress("track", 1234);
        service.requestLoad("Audio63148_cache.dat");
        assertNotNull(await("com.obleno.aghani.AudioCache.broadcast.SAVED"));
        assertNotNull(await("com.obleno.aghani.AudioCache.broadcast.LOADED"));
        assertFalse(service.contains("track"));
        service.requestLoad("Audio63144_cache.dat");
        assertNotNull(await("com.obleno.aghani.AudioCache.broadcast.LOADED"));
        assertEquals(1234, service.getItem("track").progress);
    }
}

/*
 * Checks the three track-information lookups against local data. The asset lookup is checked
 * against tags registered with Robolectric's metadata retriever shadow. The two remote lookups are
 * checked against a MediaServer on a free loopback port. JUnit makes a new instance for each test,
 * so each test gets its own server, which the @After method stops. Every lookup goes through
 * lookUp, which must see exactly one delivery into the delivered list. The remote cases also
 * require the shared empty instance when the data is absent or the host cannot be reached.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final MediaServer server;
    private final String base;
    private final List<Object> delivered = new ArrayList<Object>();

    public TrackInfoTest() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reports for base; the 2000 ms
        // figure bounds how long a /live connection keeps streaming.
        server = new MediaServer(0, new File("stubs/media"), 2000L);
        base = "http://localhost:" + server.getPort() + "/";
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Runs the lookup as the screens do and returns what it delivered to the listener. */
    private Object lookUp(AsyncTask task, Object argument) throws Exception {
        task.execute(argument);
        // The ten-second bound keeps a hung network call from stalling the suite, and get rethrows
        // a failure inside the background work as an ExecutionException.
        task.get(10, TimeUnit.SECONDS);
        // Idling the main looper runs whatever was posted to it meanwhile, so a delivery made on
        // the main thread has reached delivered before the size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delivered.size());
        // Removing the entry leaves the list empty, so a later lookUp in the same test again
        // counts exactly one delivery.
        return delivered.remove(0);
    }

    @Test
    public void assetLookupDeliversTheRetrieversTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio63144/playlist_469571_503402_63144/tone_1.mp3");
        // The shadow keys tags by data source, and this one is built from the asset's own
        // descriptor, offset and length, so the tags apply to that asset region.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Album Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        TrackMetadata metadata = (TrackMetadata) lookUp(new MetadataLoadTask(delivered::add), asset);
        assertEquals("Album Artist", metadata.getArtist());
        assertEquals("Tones", metadata.getAlbum());
    }

    @Test
    public void remoteLookupReadsTheId3TagOverHttpAndIsEmptyWithoutOne() throws Exception {
        TrackMetadata metadata = (TrackMetadata) lookUp(new RemoteTrackInfoTask(delivered::add), base + "remote_1.mp3");
        assertEquals("Stub Server", metadata.getArtist());
        assertEquals("Remote Album", metadata.getAlbum());
        assertEquals("2025", metadata.getYear());
        // The HTML page carries no ID3 tag, and assertSame requires the very shared empty instance
        // rather than an equal one.
        assertSame(TrackMetadata.empty(), lookUp(new RemoteTrackInfoTask(delivered::add), base + "not_audio.html"));
        // Port 1 on loopback normally refuses connections, which covers a server that cannot be
        // reached.
        assertSame(TrackMetadata.empty(), lookUp(new RemoteTrackInfoTask(delivered::add), "http://127.0.0.1:1/remote_1.mp3"));
    }

    @Test
    public void streamLookupReadsTheStatusPageAndIsEmptyWithoutOne() throws Exception {
        // Holding /live open, and reading one byte so the server has counted the connection, makes
        // the status line report one current, one peak and one unique listener while the lookup
        // runs.
        try (InputStream listener = new URL(base + "live").openStream()) {
            listener.read();
            StreamMetadata metadata = (StreamMetadata) lookUp(new RemoteTrackInfoTask2(delivered::add), base + "live");
            assertEquals(1, metadata.getCurrentListeners());
            assertEquals(1, metadata.getStatus());
            assertEquals(1, metadata.getPeakListeners());
            // Both 32s are the stub server's fixed MAX_LISTENERS and BITRATE.
            assertEquals(32, metadata.getMaxListeners());
            assertEquals(1, metadata.getUniqueListeners());
            assertEquals(32, metadata.getBitrate());
            // The title is the name, without .mp3, of the first file in sorted order, which the
            // stream plays first.
            assertEquals("remote_1", metadata.getSongTitle());
        }
        assertSame(StreamMetadata.empty(), lookUp(new RemoteTrackInfoTask2(delivered::add), "http://127.0.0.1:1/live"));
    }
}

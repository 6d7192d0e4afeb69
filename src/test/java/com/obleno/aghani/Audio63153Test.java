/*
 * Drives the Audio63153 screen through Robolectric, reaching it the way a user does through the
 * launcher's list. It checks playback, shuffle and repeat, track info, ringtone setting, sharing,
 * cache-service binding and options-menu actions. Every interaction goes through a small helper
 * that performs the click, option or row-menu pick and then calls host.run(), so each assertion
 * only sees state after the host has run. Tests that read remote tags start a MediaServer on port
 * 18080 before opening the screen. Some tests switch storage state or phone type partway through
 * to reach the refusal paths.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class Audio63153Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for each test in setUp; every helper calls its run() after acting on the
     * screen.
     */
    private ServiceHost host;
    /**
     * Null unless a test starts the stub server, which is why tearDown checks it before stopping.
     */
    private MediaServer server;
    /**
     * Both set by open(); a test that reopens the screen replaces them, so later helpers act on
     * the new instance.
     */
    private ActivityController<Audio63153> controller;
    private Audio63153 screen;

    @Before
    public void setUp() throws Exception {
        // Mounted by default so ringtone actions get past the storage check; one test flips this
        // to MEDIA_REMOVED to see the refusal toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost(app);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the screen as a user does: the launcher's third page. */
    private void open() throws Exception {
        // Position 2 is the launcher's third row. The intent the launcher started is taken from
        // the shadow application and handed to buildActivity, so the screen gets exactly what the
        // launcher sent.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.getListView().performItemClick(null, 2, 2);
        controller = Robolectric.buildActivity(Audio63153.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
        // Run before any assertion; the first test expects audioService and audioCacheService to
        // be set as soon as open() returns.
        host.run();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private boolean option(int id) throws Exception {
        // A throwaway MenuBuilder item carrying only the id calls onOptionsItemSelected without
        // the real menu; the result says whether the screen handled the id.
        boolean handled = screen.onOptionsItemSelected(new MenuBuilder(screen).add(0, id, 0, ""));
        host.run();
        return handled;
    }

    private void rowMenu(int group, int position) throws Exception {
        // The item's group picks the action and its item id is the row position. In these tests
        // group 1 is ringtone, 2 notification, 3 alarm, 4 share and 6 track info; the PopupMenu
        // only supplies a MenuItem.
        screen.onContextItemSelected(new PopupMenu(screen, screen.getListView()).getMenu().add(group, position, 0, ""));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int drawable(int id) {
        // Gives the resource id the indicator's drawable was created from, so shuffle and repeat
        // states compare directly against R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsTracksControlsAndServices() throws Exception {
        open();
        // Four sample rows; row 2 is the remote track and row 3 the live stream used by the later
        // tests.
        assertEquals(4, screen.getListAdapter().getCount());
        assertEquals("Tone one", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
        assertEquals(app.getString(R.string.Audio63153_title), screen.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(screen.audioService);
        assertNotNull(screen.audioCacheService);
        assertTrue(screen.cacheServiceBound);
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        open();
        screen.getListView().performItemClick(null, 0, 0);
        host.run();
        assertTrue(screen.audioService.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Tone one", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 2000 ms must move the
        // service position and the bar, and shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, screen.audioService.getPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(screen.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(screen.audioService.isPlaying());
        // Next from the first track reaches the second, and prev returns to the first.
        click(R.id.next);
        assertEquals("Tone two", screen.audioService.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals("Tone one", screen.audioService.getCurrentItem().getTitle());
    }

    @Test
    public void shuffleAndRepeatChangeTheIndicatorsAndHoldAfterReopening() throws Exception {
        open();
        // Clicks go to the box around each indicator, and each click shows a toast naming the new
        // mode.
        click(R.id.indicator_shuffle_box);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
        // Repeat moves from one track to all through the options menu; only this call's handled
        // flag is asserted.
        assertTrue(option(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
        option(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));
        // A full teardown, so the next open() builds a new instance; the checks after it show the
        // modes chosen here are restored on that instance.
        controller.pause().stop().destroy();

        open();
        // Shuffle off reads back as PlayOrder.SEQUENTIAL and repeat-all as RepeatMode.ALL_TRACKS.
        assertEquals(PlayOrder.SEQUENTIAL, screen.getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
    }

    /** Asks for a row's track info and waits for the lookup; returns the dialog's rows. */
    private View trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on each show.
        screen.removeDialog(2);
        // Group 6 is track info for the row at position.
        rowMenu(6, position);
        // The lookup runs as an AsyncTask; get() blocks for up to 10 s until it finishes, and
        // idling the main looper then delivers its result so showingTrackInfo is set.
        if (screen.trackInfoTask != null) {
            ((AsyncTask) screen.trackInfoTask).get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private String row(View dialog, int id) {
        TextView row = (TextView) dialog.findViewById(id);
        // Hidden rows read as null, so a test can assert a row was left out rather than shown
        // empty.
        return row.getVisibility() == View.VISIBLE ? row.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTagsOfARemoteTrackAndTheStatusOfALiveStream() throws Exception {
        // Serves stubs/media, giving the remote row real tags to read.
        server = new MediaServer(18080, new File("stubs/media"), 2000L);
        open();
        View dialog = trackInfo(2);
        assertEquals("Remote track three", row(dialog, R.id.title_text));
        assertEquals("Stub Server", row(dialog, R.id.artist_text));
        assertEquals("Remote Album", row(dialog, R.id.album_text));
        assertEquals("2025", row(dialog, R.id.year_text));
        // A plain remote file gets no stream status row.
        assertNull(row(dialog, R.id.shoutcast_text));

        dialog = trackInfo(3);
        // The live row shows an online status instead of tag rows such as artist.
        assertTrue(row(dialog, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertNull(row(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfAnAssetAndAFailedLookupShowTheTitleWithEmptyRowsHidden() throws Exception {
        // Serving stubs/missing makes the remote lookup fail; the title still comes from the
        // playlist while the tag rows stay hidden.
        server = new MediaServer(18080, new File("stubs/missing"), 2000L);
        open();
        View dialog = trackInfo(0);
        assertEquals("Tone one", row(dialog, R.id.title_text));
        dialog = trackInfo(2);
        assertEquals("Remote track three", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.artist_text));
        assertNull(row(dialog, R.id.year_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        open();
        // Groups 1, 2 and 3 set ringtone, notification and alarm from the bundled tones in rows 0
        // and 1.
        rowMenu(1, 0);
        rowMenu(2, 1);
        rowMenu(3, 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void ringtoneRefusesALiveStreamNoStorageAndADeviceWithoutTelephony() throws Exception {
        open();
        // Row 3 is the live stream; the notification request is refused with a toast naming the
        // sound type.
        rowMenu(2, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With no phone type, a ringtone request is refused with the Wi-Fi message.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        rowMenu(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm request is refused with a toast naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(3, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // None of the three refused requests started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharesARowAndWhatPlaysFromTheActionBar() throws Exception {
        open();
        // Sharing the live row puts its title and URL into the shared text.
        rowMenu(4, 3);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, "Live radio http://localhost:18080/live"),
                shared.getStringExtra(Intent.EXTRA_TEXT));
        // Once row 1 plays, the action bar's share option describes the current track.
        screen.getListView().performItemClick(null, 1, 1);
        host.run();
        assertTrue(option(R.id.share));
        assertEquals(app.getString(R.string.listening_to, "Tone two"),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void boundCacheServiceHasItsStatesRefreshedOnEachConnection() throws Exception {
        // AsyncTask work runs inline on the calling thread, so the cache-state refresh finishes
        // within host.run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        String uri = "http://localhost:18080/remote_3.mp3";
        // Marks the remote track PLAYING by hand. After stop, restart and start rebind the
        // service, it must read STOPPED, which shows states are reset on each connection.
        screen.audioCacheService.setStatus(uri, CacheState.PLAYING);
        controller.stop().restart().start();
        host.run();
        assertTrue(screen.cacheServiceBound);
        assertEquals(CacheState.STOPPED, screen.audioCacheService.getStatus(uri));
    }

    @Test
    public void optionsStopAndGoToCurrentAndUpReturnsToTheLauncher() throws Exception {
        open();
        // With nothing played, go-to-current only shows a toast but still reports the option as
        // handled.
        assertTrue(option(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = screen.getListAdapter().getCount() - 1;
        screen.getListView().performItemClick(null, last, last);
        host.run();
        // Moving the selection away makes the jump back to the last row visible, and resetting
        // toasts proves the second call shows none.
        screen.getListView().setSelection(0);
        ShadowToast.reset();
        assertTrue(option(R.id.goto_current_track));
        assertEquals(last, screen.getListView().getSelectedItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(option(R.id.stop));
        assertEquals(PlaybackState.Stopped, screen.audioService.getState());
        // The Up button starts the launcher.
        option(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Drives the Audio63156 screen, opened from the launcher's fourth row, whose playlist expands to
 * five rows including remote tracks and a live stream. Those remote rows are served by a
 * MediaServer on port 18080 that setUp starts for every test. Helpers perform a click, options
 * choice or row-menu pick and then call host.run(). Options are taken from a menu built by the
 * screen's own onCreateOptionsMenu, so only items the screen adds can be chosen. Track info is
 * awaited by polling showingTrackInfo while idling the main looper.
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
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowToast;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class Audio63156Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private MediaServer server;
    private ActivityController<Audio63156> controller;
    private Audio63156 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh host per test; each helper calls its run() after acting on the screen.
        host = new ServiceHost(app);
        // The sample track lists point at the stubs server on port 18080.
        server = new MediaServer(18080, new File("stubs/media"), 1000L);
    }

    @After
    public void tearDown() {
        // Always started in setUp, so it is stopped without a null check; one test also stops it
        // partway through.
        server.stop();
    }

    /** Opens the screen from the launcher and lets the services answer. */
    private void open() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Position 3 is the launcher's fourth row; the intent it started is reused to build the
        // screen.
        launcher.getListView().performItemClick(null, 3, 3);
        controller = Robolectric.buildActivity(Audio63156.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
        host.run();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        // Reads through the window's decor view, while text() also serves dialog roots such as the
        // track-info scroll view.
        return text(screen.getWindow().getDecorView(), id);
    }

    private Menu optionsMenu() {
        // Built fresh on each call, so checked states set by onPrepareOptionsMenu only appear when
        // a test calls it.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private boolean option(int id) throws Exception {
        // findItem gives null for an id the screen's menu does not contain, so only real options
        // can be picked.
        boolean handled = screen.onOptionsItemSelected(optionsMenu().findItem(id));
        host.run();
        return handled;
    }

    /** Picks a row's context menu entry (group) for the row at position. */
    private void rowMenu(int group, int position) throws Exception {
        screen.onContextItemSelected(new PopupMenu(screen, screen.getListView()).getMenu().add(group, position, 0, ""));
        host.run();
    }

    /** Runs the main looper until the background lookup has answered. */
    private void await(BooleanSupplier done) throws Exception {
        // Sleeps 20 ms between passes so background work can progress, then idles the main looper
        // to deliver any posted result. It stops once done is true or the clock passes 10000 ms
        // beyond the start, and the final assert fails if it never answered.
        for (long end = SystemClock.uptimeMillis() + 10000; !done.getAsBoolean() && SystemClock.uptimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // Cleared first so the wait ends on this lookup, not on a flag left over from an earlier
        // dialog.
        screen.showingTrackInfo = false;
        rowMenu(6, position);
        await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensAndListsItsExpandedTracks() throws Exception {
        open();
        // Five rows after expansion; row 2 is the first remote track and row 4 the live stream.
        assertEquals(5, screen.getListView().getAdapter().getCount());
        assertEquals("Remote track one", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
        assertEquals(app.getString(R.string.Audio63156_title), screen.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(screen.findViewById(R.id.background_image));
        assertNotNull(screen.cacheService);
    }

    @Test
    public void playsATappedTrackWithItsControls() throws Exception {
        open();
        screen.getListView().performItemClick(null, 1, 1);
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone two", shown(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is set from the duration ServiceHost reports.
        assertEquals(ServiceHost.MEDIA_DURATION_MILLIS, seekBar.getMax());
        assertEquals("0:05", shown(R.id.time_total));
        // Advancing the main looper by 2100 ms lets posted progress updates run, and the bar must
        // have reached at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(seekBar.getProgress() >= 1000);
        // Seeking to 3000 ms must move the service position and shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, screen.audioService.getPosition());
        assertEquals("0:03", shown(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(screen.audioService.isPlaying());
        // Resuming keeps the seek position instead of restarting from zero.
        assertTrue(screen.audioService.getPosition() >= 3000);
        // From row 1, next reaches row 2, the first remote track; two prevs then return to row 0.
        click(R.id.next);
        assertEquals("Remote track one", shown(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone one", shown(R.id.track_title));
        assertTrue(option(R.id.stop));
        assertTrue(screen.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheIndicatorsAndHold() throws Exception {
        open();
        click(R.id.indicator_shuffle_box);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
        // Reopening builds a new instance, which must show the saved shuffle and repeat modes.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
        Menu menu = optionsMenu();
        // The check mark is set in onPrepareOptionsMenu, so it has to be called on the freshly
        // created menu.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void showsTrackInfoForAssetRemoteAndLiveTracks() throws Exception {
        open();
        View info = trackInfo(0);
        assertEquals("Tone one", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // An asset's lookup leaves no pendingItem behind.
        assertNull(screen.pendingItem);

        info = trackInfo(4);
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());

        screen.showingTrackInfo = false;
        // With the server stopped, the remote lookup fails; the title still comes from the
        // playlist and the artist row is hidden.
        server.stop();
        info = trackInfo(2);
        assertEquals("Remote track one", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Recreated while an asset's lookup runs: the restored progress dialog is prepared (as the
        // system does, here by showDialog) before the reloading playlist arrives.
        screen.removeDialog(2);
        screen.showingTrackInfo = false;
        // Called directly rather than through rowMenu so host.run() cannot let the lookup finish
        // before recreate().
        screen.onContextItemSelected(new PopupMenu(screen, screen.getListView()).getMenu().add(6, 0, 0, ""));
        // screen now points at the new instance, which must still receive the lookup and show the
        // asset's title.
        screen = controller.recreate().get();
        screen.showDialog(3);
        await(() -> screen.showingTrackInfo);
        assertEquals("Tone one", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarm() throws Exception {
        open();
        rowMenu(3, 0);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Setting an alarm from row 0 ends with the RINGTONE_SET broadcast as the latest one sent.
        assertEquals("com.obleno.aghani.SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());

        // Row 4 is the live stream, so a ringtone request is refused with a toast naming the sound
        // type.
        rowMenu(1, 4);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, a ringtone request is refused with the Wi-Fi message.
        rowMenu(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, a notification request is refused with a toast naming the
        // notification sound.
        rowMenu(2, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndFromTheActionBar() throws Exception {
        open();
        // Group 4 shares row 1, putting its title into the text.
        rowMenu(4, 1);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone two"), shared.getStringExtra(Intent.EXTRA_TEXT));
        screen.getListView().performItemClick(null, 4, 4);
        host.run();
        option(R.id.share);
        // While the live row plays, the action bar's share text ends with the stream's URL.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("http://localhost:18080/live"));
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndTheSavedPlaylistReloads() throws Exception {
        open();
        Menu menu = optionsMenu();
        // Selected without host.run(), so the refresh spinner is still set as the item's action
        // view; it is gone once the host has run.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // Stopping the screen writes the playlist to the private file checked below.
        controller.pause().stop();
        host.run();
        assertTrue(app.getFileStreamPath("Audio63156_playlist.json").exists());
        // Broadcasts are cleared, so the first one after restart must be the PLAYLIST_LOADED
        // notice, and all five rows come back.
        shadowOf(app).clearBroadcastIntents();
        controller.restart();
        host.run();
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals(5, screen.getListAdapter().getCount());
    }

    @Test
    public void goToCurrentTrackAndUpNavigation() throws Exception {
        open();
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = screen.getListAdapter().getCount() - 1;
        screen.getListView().performItemClick(null, last, last);
        host.run();
        screen.getListView().setSelection(0);
        ShadowToast.reset();
        option(R.id.goto_current_track);
        assertEquals(last, screen.getListView().getSelectedItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
        Menu menu = new MenuBuilder(screen);
        // Home is added by hand to a bare menu and must be reported handled.
        assertTrue(screen.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "")));
        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

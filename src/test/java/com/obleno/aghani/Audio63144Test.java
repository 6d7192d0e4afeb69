/*
 * Exercises the Audio63144 screen end to end under Robolectric. Each test starts a fresh stub
 * media server on port 18080 over stubs/media, mounts external storage and builds the screen. It
 * then drives the screen through taps, button clicks, options and context menus, calling
 * ServiceHost.run after each action so started services and background lookups land before the
 * assertions. The assertions read views, toasts, started intents, dialogs and the screen's package
 * fields such as playlist, audioService and audioCacheService.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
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
public class Audio63144Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    /**
     * Runs the services the screen starts; every helper calls run() after its action so their
     * effects are in place before the test asserts.
     */
    private ServiceHost host;
    /**
     * Kept so a test can pause, stop, restart, recreate or destroy the same screen through its
     * lifecycle.
     */
    private ActivityController<Audio63144> controller;
    private Audio63144 screen;

    @Before
    public void setUp() throws Exception {
        // The sample track lists point at the stubs server on port 18080.
        server = new MediaServer(18080, new File("stubs/media"), 60000L);
        // Mounted storage is the normal case; one test switches it to removed to reach the
        // no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost(app);
        open();
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 18080 so the next test's setUp can bind it again.
        server.stop();
    }

    /**
     * setup() takes the screen through create, start and resume. host.run() then runs whatever
     * services startup started, before the test looks at the screen.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio63144.class).setup();
        screen = controller.get();
        host.run();
    }

    /** Runs the main looper, the started services and the background lookups until done holds. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls at most 500 times with 20 ms sleeps, which is about 10 s plus run time. It then
        // checks done once more, so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * The row is passed as both position and id, with no row view.
     */
    private void tap(int row) throws Exception {
        screen.getListView().performItemClick(null, row, row);
        host.run();
    }

    /**
     * Builds the options menu the screen would show by wrapping a platform PopupMenu's menu in
     * MenuWrapper. Both create and prepare run, so check states match the screen's current state.
     */
    private Menu menu() {
        Menu menu = new MenuWrapper(new PopupMenu(screen, screen.getListView()).getMenu());
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) throws Exception {
        Menu menu = menu();
        // The home item is not part of the screen's own menu, so it is added here for
        // onOptionsItemSelected to receive the up action.
        if (id == android.R.id.home)
            menu.add(0, id, 0, "up");
        screen.onOptionsItemSelected(menu.findItem(id));
        host.run();
    }

    /** The context menu the screen builds for a row. */
    private ContextMenu rowMenu(int row) {
        // The menu info carries the row as both position and id, just as a long press on that row
        // would.
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    /**
     * Compares each entry's title with the string resource and selects the first match. It returns
     * false when no entry matches, so a test can assert that an entry is absent.
     */
    private boolean select(ContextMenu menu, int title) throws Exception {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(app.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return true;
            }
        }
        return false;
    }

    private void rowMenu(int row, int title) throws Exception {
        assertTrue(select(rowMenu(row), title));
    }

    private String text(View root, int id) {
        View view = root.findViewById(id);
        // Returns null for a view that is not VISIBLE, so a row the dialog leaves out can be
        // asserted with assertNull.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private int image(int id) {
        // Reads back the drawable resource id the ImageView was given, so indicator icons can be
        // compared by resource.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private AlertDialog trackInfo(int row) throws Exception {
        rowMenu(row, R.string.audio_context_menu_track_info);
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly. Otherwise the
        // wait would end while the lookup's progress dialog is still the newest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(screen.showingTrackInfo);
        // Closing with the positive button must both clear showingTrackInfo and dismiss the
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!screen.showingTrackInfo && !dialog.isShowing());
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        return dialog;
    }

    @Test
    public void opensWithItsTracksControlsAndTitle() {
        // Checks the starting state: the action bar title, the six rows, a background drawable,
        // and play shown with pause gone.
        assertEquals(app.getString(R.string.Audio63144_title), screen.getSupportActionBar().getTitle());
        // Two bundled tones, the remote track, the live stream and the expanded remote playlist's two tracks.
        assertEquals(6, screen.getListAdapter().getCount());
        // Row 2 is the first remote track, right after the two bundled tones.
        assertEquals("Remote track one", screen.playlist.getItem(2).getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsATappedTrackAndItsControlsWork() throws Exception {
        tap(0);
        assertEquals(PlaybackState.Playing, screen.audioService.getState());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Tone one", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        // Advancing the looper clock by 2.1 s lets the position updates run. The bar is expected
        // within 100 ms of 2000, and the label reads 0:02 because TimeFormatter drops the
        // fraction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getProgress(), 100);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        // Calls the listener as a user drag would, with fromUser true. It then idles the looper so
        // the seek reaches the service before its position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, screen.audioService.getPosition(), 100);

        // Pause, play, next and prev all act through the service; next followed by prev returns to
        // Tone one.
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlaybackState.Playing, screen.audioService.getState());
        click(R.id.next);
        assertEquals("Tone two", screen.audioService.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals("Tone one", screen.audioService.getCurrentItem().getTitle());
    }

    @Test
    public void pausedTimeBlinksUntilPlayingAgain() throws Exception {
        // On pause the current time is hidden at once and shown again after 500 ms of looper time.
        // Once play resumes it stays visible even 1.5 s later, so the blinking has stopped.
        tap(0);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheirIndicatorsAndHoldWhenReopened() throws Exception {
        // Each box tap shows a toast and changes its icon. Repeat first goes to repeating the
        // current song, and the menu then switches it to repeat-all.
        click(R.id.indicator_shuffle_box);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
        option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));

        // Destroying the screen and building a new one shows the modes are kept outside the
        // activity instance. Both icons, the checked menu entry and the SHUFFLE play order all
        // survive.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        // Turning shuffle off from the options menu must reset the icon as well.
        option(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoShowsTheRowsItHasForEachKindOfTrack() throws Exception {
        // Row 0 is a bundled asset: its title and description come from the item, and the artist
        // and Shoutcast rows are absent.
        View info = trackInfo(0).findViewById(R.id.scrollview);
        assertEquals("Tone one", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.shoutcast_text));

        // Row 2 is read from the stub server, whose tags supply the artist and album.
        info = trackInfo(2).findViewById(R.id.scrollview);
        assertEquals("Stub Server", text(info, R.id.artist_text));
        assertEquals("Remote Album", text(info, R.id.album_text));

        // Row 3 is the live stream; its Shoutcast text includes the formatted bitrate, 32 here.
        info = trackInfo(3).findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void trackInfoFallsBackToTitleAndDescriptionWhenTheLookupFails() throws Exception {
        // With the server stopped the remote lookup fails, yet the dialog still shows the item's
        // own title and description, with no artist row.
        server.stop();
        View info = trackInfo(2).findViewById(R.id.scrollview);
        assertEquals("Remote track one", text(info, R.id.title_text));
        assertEquals("A track to download", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));

        // Recreated while an asset's lookup runs: the restored progress dialog is prepared (as the
        // system does, here by showDialog) before the reloading playlist arrives.
        screen.onContextItemSelected(rowMenu(0).getItem(0));
        // recreate() rebuilds the activity from its saved state, so screen must be reassigned to
        // the new instance.
        screen = controller.recreate().get();
        screen.showDialog(3);
        // The lookup started before recreation still ends in the new screen's info dialog, showing
        // row 0's title.
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Tone one", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        // Row 1 is set as each default sound in turn. Each type starts unset, which also shows
        // that the earlier iterations did not touch it.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        for (int i = 0; i < types.length; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            rowMenu(1, entries[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void ringtoneToastsForALiveStreamNoStorageAndNoTelephony() throws Exception {
        // A live stream cannot become a sound, so the alarm request only shows a refusal toast
        // naming the sound type.
        rowMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ContextMenu menu = rowMenu(0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony the row menu has no ringtone entry; one opened before still offers it.
        assertFalse(select(rowMenu(0), R.string.audio_context_menu_ringtone));
        assertTrue(select(menu, R.string.audio_context_menu_ringtone));
        // Selecting that stale entry is refused with the no-telephony toast.
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification request is refused and that default stays unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesARowAndTheCurrentTrackFromTheActionBar() throws Exception {
        // A row's share text joins the item's title with its remote URI on the stub server.
        rowMenu(2, R.string.audio_context_menu_share);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Remote track one http://localhost:18080/remote_1.mp3",
                shared.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from the action bar uses the current track, which is Tone two after the tap, and
        // that bundled tone's text has no URI. Clearing first drops intents left over from earlier
        // starts.
        tap(1);
        shadowOf(app).clearNextStartedActivities();
        option(R.id.share);
        assertEquals("Listening to Tone two", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bindsTheCacheServiceAndRefreshesItsStates() throws Exception {
        // The cache service is already bound by the time setUp's host.run returns.
        assertNotNull(screen.audioCacheService);
        tap(0);
        // Stopping and restarting the screen triggers the cache refresh. The wait expects the
        // playing tone, keyed tone_1.mp3, to be marked PLAYING.
        controller.pause().stop();
        controller.restart().start().resume();
        host.run();
        // The refresh marks the track the service plays from this playlist.
        waitFor(() -> screen.audioCacheService.getStatus("tone_1.mp3") == CacheState.PLAYING);
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndThePlaylistIsSavedAndReloaded() throws Exception {
        // While the refresh runs, the menu item shows a spinner action view; the spinner is gone
        // once the services have run and the playlist is saved.
        Menu menu = menu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio63144_PlaylistManager.getStatus(screen));

        // Deleting the file and then stopping the screen shows the playlist is written again on
        // stop. Nulling the playlist then forces the restart to reload all six entries.
        File saved = new File(app.getFilesDir(), "Audio63144_playlist.json");
        assertTrue(saved.delete());
        controller.pause().stop();
        host.run();
        assertTrue(saved.exists());
        screen.playlist = null;
        controller.restart().start().resume();
        host.run();
        assertEquals(6, screen.playlist.size());
        assertEquals(6, screen.getListAdapter().getCount());
    }

    @Test
    public void optionsStopAndGoToCurrentTrackAndUpReturnsToTheLauncher() throws Exception {
        // With nothing played yet, going to the current track only shows a toast.
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = screen.getListAdapter().getCount() - 1;
        tap(last);
        // The selection is moved away and toasts are cleared, so the next step proves the jump
        // selects the playing last row without any toast.
        screen.getListView().setSelection(0);
        ShadowToast.reset();
        option(R.id.goto_current_track);
        assertEquals(last, screen.getListView().getSelectedItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
        // Stop leaves the service Stopped, and the up action starts the Launcher activity.
        option(R.id.stop);
        assertEquals(PlaybackState.Stopped, screen.audioService.getState());
        shadowOf(app).clearNextStartedActivities();
        option(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Exercises the Audio63148 screen under Robolectric. The screen is opened through the launcher's
 * second row, so it receives the Intent the launcher builds. Each test starts the stub media
 * server on port 18080 and mounts external storage. After each action ServiceHost runs the started
 * services, and settle polls for work that finishes later. Helpers build the options and context
 * menus by hand and select entries by their string titles.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class Audio63148Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private ServiceHost host;
    /**
     * Reassigned whenever a test reopens the screen through open().
     */
    private Audio63148 screen;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer(18080, new File("stubs/media"), 60000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost(app);
        screen = open();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen the way the launcher's second row does. */
    private Audio63148 open() throws Exception {
        // The launcher is set up only to produce an Intent. Its click is recorded rather than
        // launched, and that Intent is handed to buildActivity.
        ListView pages = Robolectric.buildActivity(Launcher.class).setup().get().getListView();
        pages.performItemClick(null, 1, 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Audio63148 opened = Robolectric.buildActivity(Audio63148.class, intent).setup().get();
        host.run();
        return opened;
    }

    private void settle(BooleanSupplier done) throws Exception {
        // Polls up to 200 times every 25 ms, which is about 5 s. It then asserts done, so a
        // timeout fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(View root, int id) {
        // Returns the text whatever the view's visibility, so the tests check visibility
        // separately.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private Menu optionsMenu() {
        // Wraps a PopupMenu's menu so the screen's menu code can fill it; prepare then sets the
        // checked entries.
        Menu menu = new MenuWrapper(new PopupMenu(screen, screen.getListView()).getMenu());
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Selects the entry with the given title from the context menu the screen builds for a row. */
    private boolean rowMenu(int row, int title) throws Exception {
        ContextMenu menu = new ContextMenuBuilder(screen);
        // Passes the row as both position and id, as a long press would. Returns false when no
        // entry has the given title.
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(app.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return true;
            }
        }
        return false;
    }

    private int indicator(int id) {
        // The resource id the indicator's drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsTracksControlsBackgroundAndTitle() {
        // The starting state: four rows, play visible, pause gone, and the audio service already
        // bound after setup.
        assertEquals(4, screen.getListAdapter().getCount());
        assertEquals("Tone one", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
        assertEquals("Audio 63148", screen.getTitle().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(screen.audioService);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        screen.getListView().performItemClick(null, 0, 0);
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone one", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        // After 2.1 s of looper time the bar has passed 2000 ms. The seek to 4000 is then applied
        // exactly, and the label shows 0:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, screen.audioService.getPosition());
        assertEquals("0:04", text(screen.getWindow().getDecorView(), R.id.time_current));

        // Pausing hides the current time and playing shows it again; next and prev move between
        // the first two tones.
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(PlaybackState.Playing, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Tone two", screen.audioService.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals("Tone one", screen.audioService.getCurrentItem().getTitle());
    }

    @Test
    public void shuffleAndRepeatFromTheBoxesAndTheMenuHoldAfterReopening() throws Exception {
        // Shuffle-on and repeat-one come from the indicator boxes, each with a toast. Repeat-all
        // comes from the menu and also changes the playlist's own repeat mode.
        click(R.id.indicator_shuffle_box);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());

        // A new screen opened from the launcher must show the kept modes and the checked menu
        // entry. Switching shuffle off then updates its icon.
        screen = open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_off));
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
    }

    /** Opens track info for a row and returns the rows of the dialog it shows. */
    private View trackInfo(int row) throws Exception {
        // Waits on showingTrackInfo, which both the callback and the fallback set just before
        // showDialog(2).
        assertTrue(rowMenu(row, R.string.audio_context_menu_track_info));
        settle(() -> screen.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    /** Closes the dialog with OK; Robolectric prepares a managed dialog only when it creates it. */
    private void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoForAnAssetARemoteTrackAndALiveStream() throws Exception {
        // Row 0 is an asset, so the Shoutcast heading is gone. Row 2 is remote and shows an artist
        // heading from its tags. Row 3 is the live stream, whose Shoutcast text starts with the
        // online status and which has no artist row.
        View info = trackInfo(0);
        assertEquals("Tone one", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // Each dialog is closed and removed before the next lookup, so the next showDialog(2)
        // builds a fresh dialog.
        closeTrackInfo();
        info = trackInfo(2);
        assertEquals("Remote track two", text(info, R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());

        closeTrackInfo();
        info = trackInfo(3);
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailingTrackInfoLookupShowsItsFallback() throws Exception {
        // The asset does not exist, so the lookup fails and the fallback dialog shows only the
        // item's own title.
        screen.pendingTrackInfoItem = new AudioItem("missing.mp3", "Gone", "", TrackType.ASSET);
        screen.showDialog(3);
        settle(() -> screen.showingTrackInfo);
        assertEquals("Gone", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));

        // The fallback cleared pendingTrackInfoItem, so this second showDialog(3) has no item and
        // ends in the unable-to-get-track-info toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarm() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        // Row 1 is set as each sound type in turn, and each type is polled until its default URI
        // is set.
        for (int i = 0; i < 3; i++) {
            int type = types[i];
            assertTrue(rowMenu(1, titles[i]));
            settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
    }

    @Test
    public void ringtoneRefusalsAndTheRingtoneEntryNeedsTelephony() throws Exception {
        // The live stream is refused with a toast. Without telephony the ringtone entry is gone.
        // With storage removed the notification request is refused, and no service is started.
        assertTrue(rowMenu(3, R.string.audio_context_menu_alarm_sound));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenu(0, R.string.audio_context_menu_ringtone));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(rowMenu(0, R.string.audio_context_menu_notification_sound));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharesFromARowAndFromTheActionBar() throws Exception {
        // A row's share text puts the title and remote URI into the listening_to string. The
        // action bar share uses the playing Tone one, with no URI.
        assertTrue(rowMenu(2, R.string.audio_context_menu_share));
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, "Remote track two http://localhost:18080/remote_2.mp3"),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        screen.getListView().performItemClick(null, 0, 0);
        host.run();
        assertTrue(screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share)));
        assertEquals(app.getString(R.string.listening_to, "Tone one"),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCacheServiceIsBoundAndTheRefreshResetsAMissingDownload() throws Exception {
        // Marking the remote download complete and then creating a second screen runs the refresh.
        // That refresh resets the download, whose file is missing, to not completed.
        assertNotNull(screen.audioCacheService);
        String uri = "http://localhost:18080/remote_2.mp3";
        screen.audioCacheService.setCompleted(uri, true);
        Robolectric.buildActivity(Audio63148.class).setup();
        settle(() -> !screen.audioCacheService.getItem(uri).isCompleted());
    }

    @Test
    public void theMenuStopsGoesToTheCurrentTrackAndNavigatesUp() throws Exception {
        // This screen's menu has no refresh entry. Going to the current track toasts while nothing
        // plays and selects the last row once it plays. Stop clears the track title, and up starts
        // the Launcher and finishes this screen.
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int last = screen.getListAdapter().getCount() - 1;
        screen.getListView().performItemClick(null, last, last);
        host.run();
        screen.getListView().setSelection(0);
        ShadowToast.reset();
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(last, screen.getListView().getSelectedItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.run();
        assertEquals(PlaybackState.Stopped, screen.audioService.getState());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
        // menu.add returns the new home item, which is passed straight to onOptionsItemSelected.
        screen.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, ""));
        assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

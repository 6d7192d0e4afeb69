/*
 * Drives SetRingtoneService directly under Robolectric and judges each run by the last broadcast
 * the application sent. A bundled asset track must come back as RINGTONE_SET for the ringtone,
 * notification and alarm types, and each type's default sound must then read back byte for byte
 * equal to the asset file. An asset name that does not exist must come back as ERROR. Every case
 * builds its intent through the set helper.
 */
package com.obleno.aghani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sets the asset track as a screen asks for it and returns the action broadcast back. */
    private String set(String track, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(track, "Tone", "", TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio63144/playlist_469571_503402_63144")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // create() only brings the service up; calling onHandleIntent directly runs the work
        // synchronously on the test thread, so its broadcast is already recorded when the next
        // line reads it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The shadow keeps every broadcast sent so far, including those from earlier calls in the
        // same loop, so only the last one describes this call.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void setsAnAssetTrackAsEachTypeOfSound() throws Exception {
        // The path is relative, so it resolves against the working directory and the test must run
        // from the module folder.
        byte[] track = Files.readAllBytes(Paths.get("src/main/assets/Audio63144/playlist_469571_503402_63144/tone_1.mp3"));
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertEquals(SetRingtoneService.RINGTONE_SET, set("tone_1.mp3", type));
            // Reading through the content resolver follows the default URI to the stored copy, so
            // this checks the copied content as well as the setting.
            try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertArrayEquals(track, sound.readAllBytes());
            }
        }
    }

    @Test
    public void reportsAnErrorWhenTheTrackCannotBeCopied() {
        assertEquals(SetRingtoneService.ERROR, set("missing.mp3", RingtoneManager.TYPE_RINGTONE));
    }
}

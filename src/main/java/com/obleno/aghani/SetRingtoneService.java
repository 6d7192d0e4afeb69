/*
 * Handles each intent in turn on the IntentService's worker thread. It opens the track as an asset
 * or a URL stream, then inserts a media store row whose relative path and ringtone, notification
 * and alarm flags follow the requested type. It copies the bytes into that row and sets it as the
 * default sound for the type. The broadcast at the end always goes out, and it is ERROR unless
 * every step succeeded.
 */
package com.obleno.aghani;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset from the playlist folder, or a remote file) into the media
 * store's shared folder for its sound type and makes it the default ringtone, notification or
 * alarm sound. Answers with a RINGTONE_SET broadcast, or ERROR when the track can't be copied or
 * registered.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.obleno.aghani.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.obleno.aghani.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.obleno.aghani.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.obleno.aghani.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.obleno.aghani.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // TYPE_RINGTONE when the extra is absent. Any type other than alarm or notification goes
        // to the ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String uri = item.getUri();
        String action = ERROR;
        // An asset is opened as folder/uri, or as the bare uri when no folder was given. Any other
        // track is read from its URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || "".equals(folder) ? uri : folder + "/" + uri)
                : new URL(uri).openStream()) {
            ContentValues values = new ContentValues();
            // The display name is the URI's last path segment, e.g. "songs/bell.mp3" is shown as
            // "bell.mp3".
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // insert returns null when no row could be created; then nothing is copied and ERROR
            // is sent.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound != null) {
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, count);
                    }
                }
                // Reached only after the copy finished, because an IOException during the write
                // skips straight to the catch.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                action = RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(action));
    }
}

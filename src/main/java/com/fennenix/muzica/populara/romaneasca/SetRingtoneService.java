/*
 * Runs each request on IntentService's single worker thread, one at a time. onHandleIntent
 * validates the extras, store opens the source stream and writes it into the media store, and copy
 * moves the bytes and closes both streams. The resulting uri then becomes the system default for
 * the type. Exactly one local broadcast is sent per intent, whatever the outcome, so callers can
 * always wait for an answer.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE is a
 * RingtoneManager.TYPE_* value): copies the item (an asset under AUDIO_FOLDER, or a remote file)
 * into the media store, in the matching folder of external storage, and makes it the
 * default sound of that type. Answers with the local broadcast RINGTONE_SET, or ERROR (a live
 * stream, or a copy that failed).
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.fennenix.muzica.populara.romaneasca.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gives a null item and type 0, and neither passes the check below, so ERROR
        // is broadcast.
        AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent == null ? 0 : intent.getIntExtra(RINGTONE_TYPE, 0);
        // ERROR is the default so that every rejected or failed request still produces a
        // broadcast.
        String result = ERROR;
        // folderFor doubles as the type check: only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
        // give a folder, so 0 or any other value is rejected.
        if (item != null && item.uri != null && !item.type.isLiveStream() && item.type != AudioItem.Type.PLAYLIST_FILE
                && folderFor(type) != null) {
            try {
                Uri sound = store(item, intent.getStringExtra(AUDIO_FOLDER), type);
                // A SecurityException from here, for example without permission to change system
                // settings, is caught below as a RuntimeException and reported as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                result = ERROR;
            }
        }
        // Every category of the intent must appear in the receiver's filter, so receivers need to
        // list CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private static String folderFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Writes the item into the media store: through the store itself since Android 10, where the
     * public folders can't be written directly; into the public folder's file before.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // The file name is the last path segment, e.g. "a/b/song.mp3" gives "song.mp3". A uri
        // without '/' is used whole, and one ending in '/' gives "" and then the name "sound".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The stream is opened before the version branch, so each early error path below must
        // close it itself; copy closes it otherwise.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        // API level 29 is Android 10.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name.isEmpty() ? "sound" : name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderFor(type));
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the store refuses the row, and the open input stream is
            // closed before giving up.
            if (uri == null) {
                in.close();
                throw new IOException("The media store refused " + name);
            }
            copy(in, getContentResolver().openOutputStream(uri));
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(folderFor(type));
        // isDirectory is checked first because mkdirs also returns false when the folder already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            in.close();
            throw new IOException("Cannot create " + dir);
        }
        // FileOutputStream truncates an existing file of the same name, so storing the same item
        // twice overwrites it.
        File file = new File(dir, name.isEmpty() ? "sound" : name);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The DATA column ties the new row to the written file. If the insert is refused, the
        // plain file uri is used as the default sound instead.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Try-with-resources closes the output, then the input, even when a read or write throws.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = source.read(buffer)) > 0; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}

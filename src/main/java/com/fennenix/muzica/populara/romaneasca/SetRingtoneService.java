package com.fennenix.muzica.populara.romaneasca;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * RingtoneManager.TYPE_* value): copies the item (an asset under AUDIO_FOLDER, or a remote file) to
 * the matching folder of external storage, registers it with the media store and makes it the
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
        AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent == null ? 0 : intent.getIntExtra(RINGTONE_TYPE, 0);
        String result = ERROR;
        if (item != null && item.uri != null && !item.type.isLiveStream() && item.type != AudioItem.Type.PLAYLIST_FILE
                && folderFor(type) != null) {
            try {
                File file = copy(item, intent.getStringExtra(AUDIO_FOLDER), type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
                result = RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                result = ERROR;
            }
        }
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

    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(folderFor(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        File file = new File(dir, name.isEmpty() ? "sound" : name);
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private Uri register(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        return uri != null ? uri : Uri.fromFile(file);
    }
}

/*
 * Handles each request on the IntentService worker thread, one after another. It registers a
 * media-store entry for the chosen kind of sound, then copies the track's bytes into it from the
 * app's assets or from its URL. It then makes that entry the system default for the kind. The
 * outcome is sent as a local broadcast within the app.
 */
package com.mivorio.dev842139.app1072863;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track a sound the system can use (a copy in the shared Ringtones, Notifications or Alarms
 * folder, known to the media store) and sets it as the default ringtone, notification sound or
 * alarm sound; then broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the intent extras read here and the two result actions.
     */
    private static final String P = "com.mivorio.dev842139.app1072863.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as success and is replaced by ERROR on any exception below, so exactly
        // one broadcast is always sent.
        String result = P + "RINGTONE_SET";
        try {
            // Alarm and notification types go to their own shared folders; every other type value
            // goes to the Ringtones folder.
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last segment of the track's URI, so "sounds/bell.mp3" is saved as
            // "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            File sound = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store owns the shared folders: it is given the name and folder, and the file is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
            } else if (sound.getParentFile().isDirectory() || sound.getParentFile().mkdirs()) {
                values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("the media store did not take " + name);
            }
            // Asset tracks are read from the playlist's folder when one is given, so folder
            // "Audio1" and uri "bell.mp3" open "Audio1/bell.mp3"; other tracks are read from their
            // URL.
            try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = Build.VERSION.SDK_INT >= 29 ? getContentResolver().openOutputStream(uri) : new FileOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                // No empty sound is left in the system's list.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = P + "ERROR";
        }
        // CATEGORY_DEFAULT is added, so a receiver's filter must list that category as well as the
        // action to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}

/*
 * Background service that loads one cache index file, registers it with AudioCacheService and
 * reports the outcome as a local broadcast; requests run one at a time on the IntentService worker
 * thread.
 */
package com.mivorio.dev842139.app1072863;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index in FILENAME and registers it with AudioCacheService.registerCache before it
 * answers LOADED (or FILE_NOT_FOUND, ERROR), echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
        String result = "LOADED";
        try {
            // The map is registered only when it loaded; a missing or unreadable file leaves the
            // registrations as they were.
            AudioCacheService.registerCache(name, AudioCacheMap.load(this, name));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // MERGE_AND_DELETE is passed back unchanged, false when the request lacked it, and
        // FILENAME too, so the receiver knows which file the answer is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev842139.app1072863.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA + "FILENAME", name)
                .putExtra(AudioCacheSaver.EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(AudioCacheSaver.EXTRA + "MERGE_AND_DELETE", false)));
    }
}

/*
 * Background service that marks one downloaded track as cached in a named index file, rewrites
 * that file, and then broadcasts the result with the request's extras.
 */
package com.mivorio.dev842139.app1072863;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one, and answers SAVED (or ERROR) with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheSaver.EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.EXTRA + "KEY");
        String result = "SAVED";
        try {
            // A registered map is updated in place, so its holders see the change. Otherwise the
            // file is read, or a fresh map with the default size is made when there is no file,
            // and that map is only written back, never registered.
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, name);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the file's last name is kept; the record then becomes playable and DOWNLOADED,
            // which isCached reports as cached.
            map.setPath(key, intent.getStringExtra(AudioCacheSaver.EXTRA + "PATH"));
            map.setPlayable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, name);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev842139.app1072863.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}

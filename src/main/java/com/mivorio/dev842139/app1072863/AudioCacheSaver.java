/*
 * Background service that writes a registered cache index back to its file and answers with a
 * local broadcast; it and AudioCacheUpdater share the EXTRA prefix and run in the foreground while
 * they are alive.
 */
package com.mivorio.dev842139.app1072863;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache index registered under FILENAME (AudioCacheService.registerCache) to that file. */
public class AudioCacheSaver extends IntentService {
    /**
     * Prefix of every extra key used by the cache loader, saver and updater.
     */
    static final String EXTRA = "com.mivorio.dev842139.app1072863.extra.";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** A service started with startForegroundService shows that it works on the cache. */
    static void goForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called from onCreate, so it runs once per service instance, before the first intent is
        // handled.
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA + "FILENAME");
        // With no registered map there is nothing to write: the answer is CANCELLED and the file
        // stays as it was.
        AudioCacheMap map = AudioCacheService.getCache(name);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // The whole file is rewritten from the map's current records.
                map.save(this, name);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Receivers match on the result suffix and get FILENAME back to know which file it was.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev842139.app1072863.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", name));
    }
}

package com.mivorio.dev842139.app1072863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The download cache's jobs, run through AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This track is served as 3244 bytes, the file size the first test expects.
     */
    static final String SONG = "http://localhost:18642/tracks/song.wav";
    /**
     * Package prefix shared by the app's action, broadcast and extra names.
     */
    private static final String P = "com.mivorio.dev842139.app1072863.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.listen(broadcasts, P + "AudioCache.broadcast.", "ALREADY_IN_CACHE", "DOWNLOADED", "DOWNLOADING", "STATUS_CHANGE", "DELETED", "ERROR", "SAVED", "CANCELLED", "LOADED");
        controller = Host.cache;
        cache = controller.get();
        // Clearing here leaves getNextStartedService with only the services a test itself
        // triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @After
    public void tearDown() {
        // savesTheIndexAndLoadsItAgain replaces the controller, so this destroys the replacement.
        controller.destroy();
    }

    /**
     * Builds an AudioCache.action.<action> intent for the url and delivers it straight to the
     * service's onStartCommand.
     */
    private Intent command(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
        controller.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    @Test
    public void downloadsATrackWithProgressAndAutoPlaysIt() throws Exception {
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Integer> shownProgress = new ArrayList<>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // A filter matches only if it holds all of the intent's categories, so adding
        // CATEGORY_DEFAULT matches the progress broadcast whether or not it carries that category.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Reads the notification's progress at each progress broadcast, so the list ends
                // with the last value the notification showed.
                shownProgress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt("android.progress"));
            }
        }, progress);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        // With AUTOPLAY set, the PendingIntent wrapping the PLAY intent is sent once the download
        // ends, and it surfaces below as a started AudioService intent.
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", SONG).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(context, 3, play, 0));
        controller.withIntent(download).startCommand(0, 1);
        // startCommand sends the first broadcast at once: status QUEUED, with the url as FILE.
        assertEquals(CacheItem.Status.QUEUED.name(), broadcasts.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals(SONG, broadcasts.get(0).getStringExtra(P + "extra.FILE"));
        // The service is in the foreground while the download runs and leaves it once done
        // (checked below).
        assertNotNull(shadowOf(cache).getLastForegroundNotification());

        Intent done = Host.await(broadcasts, "DOWNLOADED");
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(3244, file.length());
        assertEquals(cache.getCachePath(), file.getParent());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(SONG).status);
        assertTrue(cache.isCached(SONG));
        assertEquals(file.getPath(), cache.getCachedFilePath(cache.getFileName(SONG)));
        // The last progress shown is the full size in bytes, 3244.
        assertEquals(3244, (int) shownProgress.get(shownProgress.size() - 1));
        assertTrue(shadowOf(cache).isForegroundStopped());
        Intent autoPlay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(play.getAction(), autoPlay.getAction());

        // Asked again, the track is already there: nothing is downloaded and nothing stays in the foreground.
        command("DOWNLOAD", SONG);
        assertEquals(file.getPath(), Host.await(broadcasts, "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A repeat request leaves the item READY rather than DOWNLOADED; command adds no AUTOPLAY
        // extra, so no service is started.
        assertEquals(CacheItem.Status.READY, cache.getItem(SONG).status);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void queuesAndCancelsADownload() throws Exception {
        // The second call for a url already queued still returns true but starts no second
        // FileDownloader.
        assertTrue(cache.download(SONG));
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(SONG).status);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertTrue(cache.download(SONG));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Thread.sleep(2);
        cache.cancelDownload(SONG);
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // Robolectric does not run started services, so the test builds the FileDownloader itself
        // and delivers the cancel before the queued download.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1);
        downloader.withIntent(download).startCommand(0, 2);
        // Bounded poll of up to 500 rounds of 10 ms (about 5 s), idling the main looper so that
        // work posted to it runs.
        for (int tries = 0; tries < 500 && cache.getItem(SONG).status != CacheItem.Status.CANCELLED; tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(SONG).status);
        assertFalse(cache.isCached(SONG));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedFileOrReportsWhyItCannot() throws Exception {
        cache.download(SONG);
        File file = new File(Host.await(broadcasts, "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        command("DELETE", SONG);
        assertEquals(file.getPath(), Host.await(broadcasts, "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(SONG));

        cache.download(SONG);
        Host.await(broadcasts, "DOWNLOADED");
        // Replacing the file with a non-empty directory makes the delete fail: deleteCachedFile
        // still returns true for a known url, and the failure arrives as an ERROR broadcast naming
        // the path.
        file.delete();
        assertTrue(new File(file, "inside").mkdirs());
        assertTrue(cache.deleteCachedFile(SONG));
        assertEquals(context.getString(R.string.unable_to_delete_file, file.getPath()), Host.await(broadcasts, "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A url the cache never saw returns false and sends nothing.
        assertFalse(cache.deleteCachedFile("http://localhost:18642/never-downloaded.wav"));
    }

    @Test
    public void aFailedDownloadIsReportedWithItsMessage() throws Exception {
        String missing = "http://localhost:18642/tracks/missing.wav";
        cache.download(missing);
        Intent error = Host.await(broadcasts, "AudioCache.broadcast.ERROR");
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        // The message starts with the HTTP status, 404.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("404"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);

        // The status page is text/html, and the downloader refuses it by content type instead of
        // saving it.
        cache.download("http://localhost:18642/radio/7.html");
        assertEquals("refused content type text/html", Host.await(broadcasts, "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savesTheIndexAndLoadsItAgain() throws Exception {
        // A track downloaded before the index file is chosen joins that file's index.
        String episode = "http://localhost:18642/podcast/episode1.wav";
        cache.download(episode);
        Host.await(broadcasts, "DOWNLOADED");
        cache.setCurrentFile("audio_cache.dat");
        Host.await(broadcasts, "AudioCache.broadcast.ERROR"); // a first start finds no index yet
        // The track downloaded earlier survives the failed load.
        assertTrue(cache.isCached(episode));
        cache.download(SONG);
        Host.await(broadcasts, "DOWNLOADED");
        // Finishing a download saves the index to the current file, named in the SAVED broadcast.
        assertEquals("audio_cache.dat", Host.await(broadcasts, "SAVED").getStringExtra(P + "extra.FILENAME"));
        controller.destroy();

        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat")).startCommand(0, 1);
        cache.setCurrentFile("audio_cache.dat");
        assertEquals("audio_cache.dat", Host.await(broadcasts, "LOADED").getStringExtra(P + "extra.FILENAME"));
        // Both tracks come back from disk, so the saved index kept the track that was downloaded
        // before the file was chosen.
        assertTrue(cache.isCached(SONG));
        assertTrue(cache.isCached(episode));
    }

    @Test
    public void mergesAScreensOlderCacheFileAndDeletesIt() throws Exception {
        // Builds an older per-screen index by hand, with SONG playable at the path the map creates
        // for it, and saves it under that screen's file name.
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setPath(SONG, older.createFilePath(SONG));
        older.setPlayable(SONG, true);
        older.save(context, "Audio625126_cache.dat");
        cache.setCurrentFile("merged.dat");
        // The merged file is deleted some time after LOADED, hence the poll that follows.
        cache.loadAndMerge("Audio625126_cache.dat");
        Host.await(broadcasts, "LOADED");
        assertTrue(cache.isCached(SONG));
        for (int tries = 0; tries < 500 && context.getFileStreamPath("Audio625126_cache.dat").exists(); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(context.getFileStreamPath("Audio625126_cache.dat").exists());
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasAskedFor() throws Exception {
        cache.setCurrentFile("first.dat");
        cache.download(SONG);
        // Switching files while the download runs does not move its record: first.dat on disk
        // still lists the track.
        cache.setCurrentFile("second.dat");
        assertEquals(SONG, Host.await(broadcasts, "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        AudioCacheService.registerCache("first.dat", null);
        assertTrue(AudioCacheMap.load(context, "first.dat").isCached(SONG));
    }
}

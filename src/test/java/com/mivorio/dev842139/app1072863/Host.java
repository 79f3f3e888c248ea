/*
 * Tests call start before anything else: it clears static state by reflection, starts the content
 * host, mounts storage, gives every media source a 3000 ms length and creates AudioCacheService
 * and AudioService once, registering their binders so binds from screens reach these instances.
 * Robolectric only records the services the app starts, so runStartedServices drains those records
 * and runs each through audio, cache or a newly built service. settle and await repeat that with
 * main-looper idling and short sleeps, for a fixed number of rounds or until a wanted broadcast
 * appears.
 */
package com.mivorio.dev842139.app1072863;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * The system's part under Robolectric: the content host, mounted storage, media the player can
 * play, the app's services handed to the screens that bind them, and the services the app starts
 * run as the system would run them.
 */
final class Host {
    /**
     * Tests and runStartedServices send commands to this same controller, so the service's state
     * carries through every step of one test.
     */
    static ServiceController<AudioService> audio;
    static ServiceController<AudioCacheService> cache;

    /**
     * Forgets what earlier tests left in the process: Robolectric gives each test a new application
     * but keeps the classes' static state (the broadcast manager, the cache registry, the managers'
     * playlists, the running player).
     */
    static void reset() throws Exception {
        // Each entry is a class and a static field name set to null so the next use builds it
        // afresh; a renamed field makes getDeclaredField throw.
        Object[][] statics = {{android.support.v4.content.LocalBroadcastManager.class, "mInstance"}, {AudioCacheService.class, "cacheMaps"},
                {AudioService.class, "running"}};
        for (Object[] field : statics) {
            java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Clears every static Playlist field of each manager class, whatever its name.
        for (Class<?> manager : new Class<?>[] {Audio625122_PlaylistManager.class, Audio625123_PlaylistManager.class, Audio625124_PlaylistManager.class,
                Audio625125_PlaylistManager.class, Audio625126_PlaylistManager.class}) {
            for (java.lang.reflect.Field f : manager.getDeclaredFields()) {
                if (f.getType() == Playlist.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    static void start() throws Exception {
        reset();
        ContentHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 3000 ms duration and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // An asset is told apart by its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Application app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // AudioCacheService is matched by its intent, AudioService by component name; both binds
        // return the binder of the instance created here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** Collects the app's local broadcasts prefix + each name into broadcasts. */
    static void listen(final List<Intent> broadcasts, String prefix, String... names) {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // An intent matches only if the filter holds all of its categories, so broadcasts that
        // carry the default category are still caught.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Gives a track (an asset path or a URL) the tags the media framework would read from it. */
    static void tag(String track, String title, String album, String artist, String year) throws Exception {
        DataSource source;
        // URLs are keyed with empty headers and assets by file descriptor, offset and length; the
        // key must equal the DataSource the app builds for the same track, or the retriever finds
        // no tags.
        if (track.startsWith("http")) {
            source = DataSource.toDataSource(track, new java.util.HashMap<String, String>());
        } else {
            android.content.res.AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(track);
            source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        String[] values = {title, album, artist, year};
        int[] keys = {android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM,
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR};
        // keys and values are parallel, so the i-th value is stored under the i-th key.
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
    }

    /** Runs the services the app started since the last call. */
    static void runStartedServices() throws Exception {
        // Each call takes the next recorded start off the queue, so the loop also runs starts made
        // by services it runs itself.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String service = started.getComponent().getClassName();
            if (service.equals(AudioCacheService.class.getName()) && started.getAction() == null) {
                continue; // a bind, which start() answered
            } else if (service.equals(AudioService.class.getName())) {
                audio.withIntent(started).startCommand(0, 1);
            } else if (service.equals(AudioCacheService.class.getName())) {
                cache.withIntent(started).startCommand(0, 1);
            } else if (service.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, started).create().startCommand(0, 1);
            } else {
                // As on a device: onHandleIntent runs on the service's worker thread, whose looper ends
                // with the service once it has stopped itself.
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(service);
                ServiceController<? extends IntentService> intentService = Robolectric.buildService(type, started).create().startCommand(0, 1);
                // Polls up to 3000 times at 2 ms, about six seconds, for the service to stop
                // itself, then destroys it.
                for (int tries = 0; !shadowOf(intentService.get()).isStoppedBySelf(); tries++) {
                    if (tries == 3000) {
                        throw new AssertionError(service + " did not finish " + started.getAction());
                    }
                    Thread.sleep(2);
                }
                intentService.destroy();
            }
        }
    }

    /** Runs what the app starts until it has settled. */
    static void settle() throws Exception {
        // A fixed 30 rounds rather than a check for quiet: a start made in one round runs in the
        // next, so a chain longer than 30 hand-offs would not finish.
        for (int round = 0; round < 30; round++) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Runs what the app starts until one of the broadcasts ends with action, and takes it. */
    static Intent await(List<Intent> broadcasts, String action) throws Exception {
        // About five seconds of rounds; actions match by suffix so callers pass just the name.
        for (int tries = 0; tries < 500; tries++) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            for (Intent b : broadcasts) {
                if (b.getAction().endsWith(action)) {
                    // The match is removed so that a later await for the same action waits for a
                    // new broadcast; returning at once keeps the loop from touching the changed
                    // list.
                    broadcasts.remove(b);
                    return b;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }
}

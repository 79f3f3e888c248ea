/*
 * Keeps an in-memory map of cached audio items for one cache file at a time. Downloads, saves,
 * loads and cross-file updates are handed to separate worker services, whose replies arrive as
 * local broadcasts at four receivers. Each receiver matches a reply against the current cache file
 * name, the set of pending URLs, or the name of the save or load in flight. The field cache holds
 * the current map and currentFile names it, while a static registry maps file names to maps and is
 * filled before each save. Status changes stamp lastChangeTime so saves can be skipped when
 * nothing changed, and a download counter keeps the service in the foreground with one shared
 * progress notification.
 */
package com.mivorio.dev842139.app1072863;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding returns a LocalServiceBinder that wraps this instance, so bound clients call the public
 * final methods directly. Start intents reach the same methods through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Actions that onStartCommand dispatches on. ACTION_START and ACTION_SET_ITEM match but run
     * nothing there, so such an intent only creates the service, and onCreate then calls start().
     */
    private static final String ACTION_START = "com.mivorio.dev842139.app1072863.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app1072863.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app1072863.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev842139.app1072863.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev842139.app1072863.AudioCache.action.DELETE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev842139.app1072863.AudioCache.action.SET_ITEM";

    /**
     * The same id is used for the channel created on API 26 and above and for the notification
     * builder; on those versions a notification posted to an unknown channel is not shown.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Every download shares this one id, so startForeground and each progress update replace the
     * same notification, and stopForeground(true) removes it.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Capacity handed to each AudioCacheMap this service constructs, read through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Assigned in onCreate. Every broadcast this service sends, and every receiver it registers,
     * goes through this app-local broadcaster.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Attached to each map the service creates or adopts. A successful result becomes a DELETED
     * broadcast; a failure becomes an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onResult(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built during construction, before onCreate runs, so the service always starts with a map;
     * start() replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Attached to the current map. Stamping lastChangeTime here is what makes hasChanges report
     * unsaved edits; the change is then broadcast and passed on to the client listener when one is
     * set.
     */
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(file, status);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground state. Each terminal reply that counts lowers it,
     * and reaching zero triggers saveIfChanged and stopForeground; it is clamped so it never goes
     * below zero.
     */
    private int activeDownloads;
    /**
     * URLs given to the downloader and not yet finished. The set is reset to null rather than left
     * empty, so every membership check goes through isPending.
     */
    private Set<String> pendingUrls;

    private AudioCacheListener listener;

    /**
     * Name of the file that the current map belongs to; it stays empty until selectCache runs.
     * Downloader replies compare their cache-file extra with this value to decide which map they
     * update.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save finishes. Every saver reply loads it and then clears
     * it, and loadFile also clears it when it loads that same name directly.
     */
    private String queuedFile = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when no save is running. startSaver refuses a second
     * save of the same name, and saver replies carrying any other name are ignored.
     */
    private String savedFileName;
    /**
     * Set only when a SAVED reply arrives; hasChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by status changes and after loads or merges. Both timestamps start at zero, so a
     * fresh service reports no changes.
     */
    private long lastChangeTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight. loadFile skips a repeat of this name, and CANCELLED,
     * FILE_NOT_FOUND and ERROR replies are acted on only when they carry it.
     */
    private String loadedFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private void startForegroundNotification(Notification notification) {
        // The counter goes up on every call, including when the service is already in the
        // foreground, so each started download needs exactly one terminal reply to release it.
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Builds the preference key for a file name; for example "a.cache" becomes "notfound_a.cache"
     * in the "AudioCacheService" preferences.
     */
    private static String notFoundKey(String filename) {
        return "notfound_" + filename;
    }

    /**
     * Records a file name that was merged away or could not be found, so that loadAndMerge skips
     * it later. Null or empty names are ignored, and apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }
        editor.putBoolean(notFoundKey(filename), true);
        editor.apply();
    }

    /**
     * Returns false for null or empty names, and for any name that was never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) { return false; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) { return false; }
        return prefs.getBoolean(notFoundKey(filename), false);
    }

    /**
     * A static registry shared by every instance and created lazily in registerCache. Because it
     * is a ConcurrentHashMap it accepts no null keys or values, so a null map is handled as a
     * removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private void start() {
        // After stop() has set the field to null, this gives a new map; otherwise the existing one
        // is kept and only gets its listener back.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // The listener must be reattached here because stop() detaches it from the map.
        cache.statusListener = statusListener;
        // Each registration returns early if its receiver already exists, so calling start again
        // does not register a receiver twice.
        registerDownloaderReceiver();
        registerSaverReceiver();
        registerLoaderReceiver();
        registerUpdaterReceiver();
    }

    /**
     * Tears down in reverse of start: the receivers are unregistered first, then any pending
     * changes are saved, and finally the map is detached.
     */
    private void stop() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight save name here also lets the saveIfChanged below start a
            // save, even if one for the same file was still running.
            savedFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadedFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cache is cleared, because startSaver registers the current map
        // under currentFile; that registry entry outlives the field.
        saveIfChanged();
        if (cache != null) {
            // Detached so that later results from the map no longer reach this destroyed service;
            // the map itself may still sit in cacheMaps.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and above. This one has low importance, is
        // hidden on the lock screen, and uses no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Called last because the receiver registrations inside start() go through
        // localBroadcastManager, which is assigned above.
        start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFile. When both are empty,
            // startSaver gets an empty name and returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app1072863.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime; without it, the save always runs.
            if (!onlyIfChanged || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // loadFile ignores a name that is already loading, so repeated load intents for the
            // same file start only one loader.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The intent extras map directly onto startDownload's parameters. Its boolean result
            // is dropped here; callers learn the outcome from the broadcasts that follow.
            startDownload(
                    intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev842139.app1072863.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI"));
        }
        // If the process is killed, the system does not recreate the service just to redeliver
        // these intents.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this same service instance.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        // stop() may start a final save, so it has to run while the service context is still
        // usable.
        stop();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Ignores empty names. A null map removes the entry, and a map stores or replaces the entry
     * under that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) { return; }
        if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration has happened, and for a name with no
     * entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) { return null; }
        return (cacheMaps == null) ? null : cacheMaps.get(filename);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) { return; }
        if (cache == null) { return; }
        // A save of this name is already in flight, so it is not started again until the saver
        // replies and clears savedFileName.
        if (filename.equals(savedFileName)) { return; }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver intent goes out, so the map
        // can be looked up by that name while the save runs.
        registerCache(filename, cache);
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.FILENAME", filename);
        savedFileName = filename;
        // On API 26 and above this starts the service as a foreground service, and that service is
        // then required to call startForeground within a short time.
        ContextCompat.startForegroundService(this, intent);
    }

    // asks the updater to mark the item as downloaded in a cache file other than the current one
    private void startCacheUpdater(String cacheFilename, String key, String path, Intent source) {
        // All three values must be non-empty. A reply whose cache-file extra is missing therefore
        // starts no updater.
        if (cacheFilename == null || cacheFilename.isEmpty()) { return; }
        if (key == null || key.isEmpty()) { return; }
        if (path == null || path.isEmpty()) { return; }
        Intent intent = new Intent("com.mivorio.dev842139.app1072863.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // The downloader's extras are copied first so that AUTOPLAY and AUTOPLAY_INTENT reach the
        // updater and come back in its reply. The three puts below then override any extras with
        // the same names.
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.KEY", key);
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    final void loadFile(String filename) {
        // Empty names are skipped. A name that matches the load already in flight is skipped too,
        // because its reply has not yet arrived.
        if (filename == null || filename.length() <= 0) { return; }
        if (filename.equals(loadedFileName)) { return; }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.FILENAME", filename);
        // The name is recorded before the loader starts, so the loader's reply can be matched
        // against it.
        loadedFileName = filename;
        startService(intent);
        // A queued load of this same file is now running, so the saver replies must not start it a
        // second time.
        if (filename.equals(queuedFile)) { queuedFile = ""; }
    }

    /**
     * Makes filename the current cache. When no map is registered for it, an empty map is
     * registered and a load is started; the loader receiver calls this again once that file is
     * loaded. With save set, entries of the previous map are merged into the selected one (or into
     * the new empty map) before it replaces the current map.
     */
    private void selectCache(String filename, boolean save) {
        // Example: the current map is A, save is true, and no map exists for "b". A new map B
        // receives A's entries, is registered as "b", and a load of "b" starts; the LOADED reply
        // for "b" then calls this again, finds B, and only reattaches its callbacks.
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // selected cache does not exist, start a load task
            AudioCacheMap gathered = save ? cache : null;
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            if (gathered != null) {
                cache.mergeFrom(gathered);
            }
            // The map is registered before loadFile runs, so the loader reply that calls
            // selectCache again finds it through getCache.
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            // selected cache is already in memory, reuse it
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the selected file
            // is already current.
            if (save && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // currentFile is updated only after cache points at the new map, so downloader replies
        // that compare names now see the matching map.
        currentFile = filename;
    }

    public final void setCurrentFile(String filename) {
        // An empty name is ignored, and so is a name equal to currentFile. When cache is null, the
        // file is selected without a merge.
        if (filename.length() <= 0) { return; }
        if (cache != null) {
            // we already have a cache, save it
            if (filename.equals(currentFile)) { return; }
            // Example: currentFile is "" and the map already holds entries. setCurrentFile("a")
            // then merges those entries into a's map instead of discarding them.
            if (!(currentFile != null && currentFile.length() > 0)) {
                // we dont have a filename, just select the cache
                selectCache(filename, true);
                return;
            }
            // The old map is saved under the old name before the switch. It stays registered under
            // that name, so the save can still find it after selectCache replaces the field.
            saveCurrent();
        }
        // No merge happens on this path: after a save, the selected file's own map replaces the
        // current one.
        selectCache(filename, false);
    }

    public final void setProgress(String url, int progress) {
        // When stop() has cleared cache, this and the three setters below do nothing.
        if (cache != null) { cache.setProgress(url, progress); }
    }

    public final void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        if (cache != null) { cache.setProgressAndStatus(url, progress, status); }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (cache != null) { cache.setStatus(url, status); }
    }

    public final void setPlayable(String url, boolean playable) {
        if (cache != null) { cache.setPlayable(url, playable); }
    }

    private boolean hasChanges() {
        // The comparison is strict, so a change and a save stamped in the same millisecond count
        // as saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        // A save starts only when there are unsaved changes; startSaver also skips it when
        // currentFile is empty or a save of it is already running.
        if (!hasChanges()) { return; }
        startSaver(currentFile, cache);
    }

    private void saveCurrent() {
        // The map is registered under the current name directly, because this path goes through
        // saveFile, which does not check for changes.
        registerCache(currentFile, cache);
        saveFile(currentFile);
    }

    private void saveFile(String filename) {
        // start a background task and save it
        startSaver(filename, cache);
    }

    public final void loadAndMerge(String filename) {
        // Names that were already marked not-found or merged away are skipped, and so is the
        // current file, which has nothing to merge with itself.
        if (filename.length() <= 0) { return; }
        if (isNotFound(this, filename)) { return; }
        if (filename.equals(currentFile)) { return; }
        // start a background task and load the file info in memory
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.FILENAME", filename);
        // The loader gets the MERGE_AND_DELETE flag. Its LOADED reply then merges the current map
        // into the loaded one, adopts it, deletes the source file and marks the name.
        // loadedFileName is not set, so merge loads never block loadFile.
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Its content text and progress stay at their last
        // values, which is why startDownload resets the text to "" each time.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final boolean isPending(String url) {
        // Returns false for a null url, and while no download is pending.
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            // The set is created on the first add, because terminal replies reset it to null once
            // it becomes empty.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    public final boolean download(String url) {
        // The same as startDownload without overwrite, without autoplay and without an autoplay
        // intent.
        return startDownload(url, false, false, null);
    }

    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A url that is already pending returns true straight away, so a repeated request neither
        // starts a second download nor adds a second foreground count.
        if (isPending(url)) { return true; }
        if (cache == null) { return false; }
        if (url == null || url.length() <= 0) { return false; }
        // A cached entry whose file still exists is reported as READY and produces an
        // ALREADY_IN_CACHE broadcast without any download. If the entry's file is missing, a new
        // download goes ahead.
        if (!overwrite && cache.isCached(url)) {
            String path = cache.getFilePath(url);
            if (new File(path).exists()) {
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        // The connectivity check comes before the QUEUED status, so a request made offline returns
        // false and leaves the entry unchanged.
        if (!ConnectivityChecker.isOnline()) { return false; }
        cache.setStatus(url, CacheItem.Status.QUEUED);
        // Creates the cache folder if needed. The result of mkdirs is ignored, because it is also
        // false when the folder already exists.
        new File(cache.getCachePath()).mkdirs();
        // A new path is created and stored in the entry before the intent reads it back through
        // getFilePath as TO_PATH.
        String path = cache.createFilePath(url);
        cache.setPath(url, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", autoplay);
        // Records which cache file started this download; the downloader receiver compares this
        // value with currentFile when the reply arrives.
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev842139.app1072863.extra.OVERWRITE", overwrite);
        ArrayList<String> mimeTypes =
                new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev842139.app1072863.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // Raises activeDownloads and puts the service in the foreground with the shared download
        // notification, only for a download that is started: the downloader's reply releases it.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // The url is added to the pending set only after the downloader has been started; from
        // then on, isPending makes repeat requests return true.
        addPendingUrl(url);
        return true;
    }

    public final String getCachePath() {
        // Returns an empty string when no map exists.
        return (cache != null) ? cache.getCachePath() : "";
    }

    public final void cancelDownload(String url) {
        // A cancel is sent only for entries that are QUEUED or DOWNLOADING. The downloader's
        // CANCELLED reply then updates the status and releases the foreground count.
        if (cache == null) { return; }
        if (url == null || url.length() <= 0) { return; }
        CacheItem.Status status = cache.getStatus(url);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev842139.app1072863.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev842139.app1072863.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev842139.app1072863.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    public final CacheItem getItem(String key) {
        // When no map exists this returns CacheItem.empty() rather than null.
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    /** The full path of a file name in the cache folder. */
    public final String getCachedFilePath(String fileName) {
        return new File(getCachePath(), fileName).getPath();
    }

    public final String getFilePath(String key) {
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return (cache != null) ? cache.getFileName(key) : "";
    }

    public final boolean isCached(String key) {
        return (cache != null) && cache.isCached(key);
    }

    public final boolean hasFile(String key) {
        return (cache != null) && cache.hasFile(key);
    }

    public final boolean deleteCachedFile(final String filename) {
        // Returns false with no map, with an empty key, when offline, or for a key the map does
        // not cache.
        if (cache == null) { return false; }
        if (filename == null || filename.length() <= 0) { return false; }
        if (!ConnectivityChecker.isOnline()) { return false; }
        if (!cache.isCached(filename)) { return false; }
        final String path = cache.getFilePath(filename);
        // An entry with no stored path is reported as deleted and left unchanged.
        if (path == null || path.length() <= 0) { return true; }
        // Example: the entry names a file that is already gone. The entry then becomes not
        // playable and READY, no task runs, and the method returns true.
        if (!new File(path).exists()) {
            cache.setPlayable(filename, false);
            cache.setStatus(filename, CacheItem.Status.READY);
            return true;
        }
        // The delete runs as a background task. The callback updates whatever map the cache field
        // holds when the task finishes, none once the service is destroyed.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    setPlayable(filename, false);
                    setStatus(filename, CacheItem.Status.READY);
                    broadcastDeleted(filename, path);
                } else {
                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        // The method returns true as soon as the task is started. Success or failure is reported
        // later through the DELETED or ERROR broadcast.
        deleteTask.execute(path);
        return true;
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.ALREADY_IN_CACHE");
        // Every broadcast here adds the DEFAULT category. A receiver's filter matches only if it
        // lists every category that the intent carries.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", url);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", url);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so a receiver gets it back with
        // CacheItem.Status.valueOf.
        i.putExtra("com.mivorio.dev842139.app1072863.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", url);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // This error carries no message, and its FILE extra is empty, so receivers cannot tie it
        // to one item.
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the same ERROR action as broadcastError, with a message and the affected key added.
        i.putExtra("com.mivorio.dev842139.app1072863.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String url, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", url);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev842139.app1072863.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The filter covers all five downloader actions and the DEFAULT category;
     * FileDownloaderReceiver tells the replies apart by action.
     */
    private void registerDownloaderReceiver() {
        if (downloaderReceiver != null) {
            return;
        }
        IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.DOWNLOADED");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.DOWNLOADING");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.PROGRESS");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.CANCELLED");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }

    private void registerSaverReceiver() {
        if (saverReceiver != null) {
            return;
        }
        IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev842139.app1072863.AudioCacheSaver.broadcast.SAVED");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.AudioCacheSaver.broadcast.CANCELLED");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.AudioCacheSaver.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Starts empty, so that no save counts as in flight after registration.
        savedFileName = "";
    }

    private void registerLoaderReceiver() {
        if (loaderReceiver != null) {
            return;
        }
        IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev842139.app1072863.AudioCacheLoader.broadcast.LOADED");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.AudioCacheLoader.broadcast.CANCELLED");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.AudioCacheLoader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadedFileName = "";
    }

    private void registerUpdaterReceiver() {
        if (updaterReceiver != null) {
            return;
        }
        IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev842139.app1072863.AudioCacheUpdater.broadcast.SAVED");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.AudioCacheUpdater.broadcast.CANCELLED");
        intentFilter.addAction("com.mivorio.dev842139.app1072863.AudioCacheUpdater.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
    }

    /**
     * Handles the downloader's replies. thisFile decides whether a reply belongs to the current
     * map; a reply from another cache file is still applied when the current map holds the url.
     * Each terminal reply that counts releases one foreground hold.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.AUDIO_CACHE_FILENAME");
            // A reply with no cache-file extra never counts as belonging to the current file.
            boolean thisFile = (cacheFilename != null) && cacheFilename.equals(currentFile);
            if ("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                // A reply started under another cache file is applied only when the current map
                // has an entry for the url; otherwise it is dropped.
                if (!thisFile) {
                    if (!cache.hasFile(url)) {
                        return;
                    }
                }
                String path = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.TO_PATH");
                cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                // The url is added to the pending set so that the later terminal reply counts it
                // through isPending, even when thisFile is false.
                addPendingUrl(url);
                broadcastDownloading(url, path);
            }
            if ("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                // The current map is updated when the reply is for the current file or the url
                // exists there. The updater step below handles the other cache file separately.
                if (thisFile || cache.hasFile(url)) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.TO_PATH");
                    cache.setPlayable(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // If the PendingIntent was cancelled, the exception is swallowed
                                // and the download is still treated as finished.
                                pi.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // This must be computed before the url leaves the pending set, because
                    // isPending would return false afterwards.
                    boolean mustCount = thisFile || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    // Example: two downloads are started, so the counter is 2. The first
                    // DOWNLOADED reply brings it to 1 and the service stays in the foreground; the
                    // second brings it to 0, which saves if anything changed and removes the
                    // notification.
                    if (mustCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A reply whose cache-file extra names a different file also asks the updater to
                // mark that file's entry, even when the current map was updated above.
                if (!thisFile) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.TO_PATH");
                    startCacheUpdater(cacheFilename, url, path, intent);
                }
            }
            if ("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (!thisFile) {
                    if (!cache.hasFile(url)) {
                        return;
                    }
                }
                // The byte counts default to 0 when missing, and the progress bar receives them
                // cast to int.
                long progress = intent.getLongExtra("com.mivorio.dev842139.app1072863.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.mivorio.dev842139.app1072863.extra.TOTAL_BYTES", 0);
                String title = "";
                String path = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.TO_PATH");
                // Takes the last path segment as the title, trying '/' first and then '\'. For
                // example, "/x/cache/ep12.mp3" becomes "ep12.mp3"; a path with no separator is
                // used whole.
                if (path != null) {
                    title = path;
                    int pos = title.lastIndexOf('/');
                    if (pos < 0) {
                        pos = title.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        title = title.substring(pos + 1);
                    }
                }
                final Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) max, (int) progress, false)
                        .build();
                // Posted under the foreground notification's id, so it updates that entry instead
                // of adding a new one.
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
            if ("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (!thisFile) {
                    if (!cache.hasFile(url)) {
                        return;
                    }
                }
                // The status is set to CANCELLED before the counting check, so an item that was
                // not pending is still marked.
                cache.setStatus(url, CacheItem.Status.CANCELLED);
                // Only a download from the current file, or one still pending, releases a
                // foreground hold, just as in the DOWNLOADED branch.
                if (thisFile || isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev842139.app1072863.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (!thisFile) {
                    if (!cache.hasFile(url)) {
                        return;
                    }
                }
                // ERROR is set first, then the error is broadcast, and only afterwards is the
                // foreground count released.
                cache.setStatus(url, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.ERROR_MESSAGE");
                // With a message, this sends the same intent broadcastErrorMessage would build,
                // keyed by the url; without one, it sends the bare error.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.mivorio.dev842139.app1072863.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.mivorio.dev842139.app1072863.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.mivorio.dev842139.app1072863.extra.FILE", url);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                if (thisFile || isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies, acting only on the name in savedFileName. All three outcomes
     * clear that name and start any queued load, but only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1072863.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FILENAME");
                // Replies for other names are ignored, and a reply that arrives after stop() has
                // cleared savedFileName matches nothing.
                if (filename != null && filename.equals(savedFileName)) {
                    // The reply's arrival time is used, so any change stamped before this moment
                    // counts as saved for hasChanges.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savedFileName = "";
                    // A queued load waits until the save finishes, so the load and the save do not
                    // run at the same time.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app1072863.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FILENAME");
                if (filename != null && filename.equals(savedFileName)) {
                    broadcastCancelled(filename);
                    savedFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app1072863.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FILENAME");
                if (filename != null && filename.equals(savedFileName)) {
                    broadcastError();
                    savedFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. Merge loads from loadAndMerge fold the current map into the
     * loaded map and retire the source file; plain loads act only for currentFile or for the name
     * in loadedFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1072863.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load applies only to a file other than the current one whose map can
                    // be found in the registry. If either check fails, loaded stays false and
                    // nothing is broadcast.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1072863.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        // Inside this block, the local cache is the loaded map and
                        // AudioCacheService.this.cache is the current one.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes current and is registered under currentFile. The next
                                // save therefore writes the combined entries under the current
                                // name.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                registerCache(currentFile, AudioCacheService.this.cache);
                                // The source is a file with this name in the app's private files
                                // folder. It is deleted in the background, and the result is
                                // ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marking the name makes loadAndMerge skip it from now on, and
                                // removing its registry entry drops the old map.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        // The stamp makes the merged entries count as an unsaved change, so the
                        // next saveIfChanged writes them.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Reached only for the current file: it picks up the registered map and
                        // merges the current entries into it when the two maps differ.
                        selectCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadedFileName = "";
                    }
                }
            }
            // Only the load in flight is reported as cancelled; other names are ignored.
            if ("com.mivorio.dev842139.app1072863.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FILENAME");
                if (filename != null && filename.equals(loadedFileName)) {
                    broadcastCancelled(filename);
                    loadedFileName = "";
                }
            }
            if ("com.mivorio.dev842139.app1072863.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FILENAME");
                // A missing merge source is marked so loadAndMerge stops asking for it. A missing
                // plain load is reported as an error only when it is the load in flight.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app1072863.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadedFileName)) {
                    broadcastError();
                    loadedFileName = "";
                }
            }
            if ("com.mivorio.dev842139.app1072863.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.FILENAME");
                // Errors from merge loads produce no broadcast and leave all state unchanged.
                if (!intent.getBooleanExtra("com.mivorio.dev842139.app1072863.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadedFileName)) {
                        broadcastError();
                        loadedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from updater requests made by startCacheUpdater, keyed by the KEY extra.
     * Each outcome releases a foreground hold only for a url that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any autoplay request carried over from the downloader's extras is sent here, and the
            // DOWNLOADED broadcast goes out in both branches.
            if ("com.mivorio.dev842139.app1072863.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.KEY");
                if (url == null || url.length() <= 0) { return; }
                String path = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException canceledException) {
                        }
                    }
                }
                // A url is still pending here only when its DOWNLOADED reply did not release it,
                // which happens when the current map had no entry for the url. This reply then
                // releases the hold instead.
                if (!isPending(url)) {
                    broadcastDownloaded(url, path);
                } else {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // Cancelled updates produce no broadcast; they only release a url that is still
            // pending.
            if ("com.mivorio.dev842139.app1072863.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.KEY");
                if (url == null || url.length() <= 0) { return; }
                if (isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // Failed updates are treated like cancelled ones: no broadcast, and only a
            // still-pending url is released.
            if ("com.mivorio.dev842139.app1072863.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.KEY");
                if (url == null || url.length() <= 0) { return; }
                if (isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}

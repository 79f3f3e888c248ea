/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through LocalBroadcastManager. Each step writes a LoadStatus name
 * into private SharedPreferences, so other components can poll progress through readStatus and its
 * helpers. Playlists are never put into Intents: a successful load or expand stores the result in
 * the static sharedPlaylist, and save and expand read it from there. A cancel intent is
 * intercepted in onStartCommand on the main thread, where it flags the running loader or expander
 * while the worker thread is still busy.
 */
package com.mivorio.dev842139.app1072863;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that is used to load, expand and save Playlist objects to persistent storage.
 */
public class Audio625125_PlaylistManager extends IntentService {

    /**
     * Written by a successful load or expand and by setSharedPlaylist, and read by ACTION_SAVE and
     * ACTION_EXPAND; if it is null when one of those runs, that request fails with ERROR_SAVING or
     * ERROR_EXPANDING.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so any load or expand handled later by
     * the same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructs a new Audio625125_PlaylistManager instance.
     */
    public Audio625125_PlaylistManager() {
        super("Audio625125_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp; DEFAULT_MAX_AGE_MILLISECS applies only to load intents that omit the extra.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent retval = new Intent(
                Audio625125_PlaylistManager.ACTION_LOAD, null, context, Audio625125_PlaylistManager.class);
        retval.putExtra(Audio625125_PlaylistManager.EXTRA_FILENAME, filename);
        retval.putExtra(
                Audio625125_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return retval;
    }

    /**
     * Returns null unless the file is read; in that case the status tells why (STALE, NOT_FOUND,
     * ERROR_LOADING), or it stays LOADING if the loader reports cancelled or failed after open.
     * Only a successful read notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist retval = null;
        // A fresh loader is stored in the field before opening, so a cancel arriving meanwhile
        // reaches this loader rather than an older one.
        this.loader = new Playlist.PlaylistLoader();
        try {
            // Taken before open, so the time spent opening does not add to the measured age.
            final long now = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                final long age = now - this.loader.timestamp;
                // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds the limit and the playlist is marked STALE without being read; a
                // negative age (timestamp in the future) is also stale, and maxAgeMillis of zero
                // or less skips the check.
                if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(LoadStatus.STALE);
                } else {
                    retval = this.loader.readPlaylist(this);
                    this.setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(retval);
                }
            }
        } catch (final FileNotFoundException fnfe) {
            // Must come before the IOException handler, because FileNotFoundException is a
            // subclass of IOException.
            this.setStatus(LoadStatus.NOT_FOUND);
        } catch (final IOException ex) {
            ex.printStackTrace();
            this.setStatus(LoadStatus.ERROR_LOADING);
        }
        return retval;
    }

    /**
     * Reads the persisted status, so the answer holds across service instances and after the
     * service is destroyed; returns UNKNOWN when nothing has been stored yet. valueOf relies on
     * the stored string being an enum constant name, as saveStatus writes it.
     */
    static LoadStatus readStatus(final ContextWrapper cw) {
        LoadStatus retval = LoadStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(
                Audio625125_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            retval = LoadStatus.valueOf(prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * Gets the string used to prefix actions.
     *
     * @return the string used to prefix actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Callers set this before sending ACTION_SAVE or ACTION_EXPAND for a playlist they built
     * themselves.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        Audio625125_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist, null filename or empty filename fails with ERROR_SAVING and an error
     * broadcast carrying the filename. Otherwise the playlist is wrapped in a new loader that
     * replaces the field; the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(LoadStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                this.setStatus(LoadStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(LoadStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted one in step; error broadcasts read the
     * in-memory value, so the status must be set before broadcasting.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call that follows sees the
     * new value.
     */
    private void saveStatus(final String key, final LoadStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(
                Audio625125_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either extra
     * being absent; the status extra is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return Audio625125_PlaylistManager.sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so they work from any
     * component with a ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return (Audio625125_PlaylistManager.readStatus(cw) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final LoadStatus status = Audio625125_PlaylistManager.readStatus(cw);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final LoadStatus status = Audio625125_PlaylistManager.readStatus(cw);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader being used for a save is left alone; only a pending or running load loader and
        // a pending or running expander are cancelled when the service is destroyed.
        if ((this.status != LoadStatus.SAVING) && (this.loader != null) &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see it even for
                // a request that fails at once.
                this.setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that lands during the load
                    // is reported as CANCELLED_LOADING even if a playlist was read; an expander
                    // cancelled earlier in this instance also counts.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(LoadStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // the playlist itself is not put into the Intent, it can take up too much RAM
                        Audio625125_PlaylistManager.sharedPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadIntent);
                    } else {
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader reported cancelled or failed.
                        loadIntent.putExtra(EXTRA_STATUS, this.status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING.
                this.savePlaylist(Audio625125_PlaylistManager.sharedPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(LoadStatus.EXPANDING);
                final Playlist playlist = Audio625125_PlaylistManager.sharedPlaylist;
                if (playlist != null) {
                    Playlist newPlaylist = null;
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing and is passed to
                    // getStringArray unchecked, so a caller must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing (null) filename keeps the
                    // flag, and the later savePlaylist call then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(savedFilename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // On this path newPlaylist stays null and no new expander is made, so the
                    // checks after this block run as well.
                    if (this.cancelled) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else {
                        final Resources r = this.getResources();
                        if (r != null) {
                            // Stored in the field before the arrays are read, so a cancel from
                            // onStartCommand can reach it during addTracks and build.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);

                            // Id and name go through the constructor, and the remaining metadata
                            // is copied here, so the expanded playlist keeps the source playlist's
                            // id and descriptive fields.
                            this.expander.author = playlist.author;
                            this.expander.link = playlist.link;
                            this.expander.description = playlist.description;
                            this.expander.artwork = playlist.artwork;

                            newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked before the result, so a cancel during expansion is reported as
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set and AudioService notified before the shared playlist is
                        // replaced and the broadcast sent; an optional save then moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // the playlist itself is not put into the Intent, it can take up too much RAM
                        Audio625125_PlaylistManager.sharedPlaylist = newPlaylist;
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadIntent);
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, savedFilename);
                        }
                    } else {
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // No shared playlist was set, so there is neither a filename nor a playlist id
                    // to report.
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so a cancel takes
        // effect while the worker thread is still handling an earlier load or expand.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The cancel intent is still passed to super below and queued; when it reaches
            // onHandleIntent it does nothing there.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * the name used for this service's shared preferences
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager";

    /**
     * the prefix used for all actions
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.";

    /**
     * the prefix used for all broadcast actions
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * the prefix used for all extras
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev842139.app1072863.PlaylistManager.extra.";

    /**
     * the action used for loading a new playlist
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * the action used for saving a playlist
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * the action used for expanding a playlist
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * the action used for canceling a playlist load or expand request
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * the action broadcast when a playlist load has completed successfully
     */
    public static final String ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * the action broadcast when a playlist load has completed unsuccessfully
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * the action broadcast when a playlist save has completed successfully
     */
    public static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * the action broadcast when a playlist expand has completed successfully
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * the action broadcast when loading, saving or expanding a playlist fails or is cancelled
     */
    public static final String ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * the intent extra containing the filename for the playlist to load or save
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    /**
     * the intent extra specifying whether the playlist should be saved after expanding
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * the intent extra containing the age in milliseconds after which a saved playlist
     * is considered stale
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * the intent extra containing the resource id of the files string array
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * the intent extra containing the resource id of the titles string array
     */
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * the intent extra containing the resource id of the descriptions string array
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * the intent extra containing the resource id of the track types string array
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * the intent extra containing a playlist's ID string
     */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * the intent extra containing the status of the playlist
     *
     * @see LoadStatus
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * the default playlist expiration time
     */
    // 24 hours in milliseconds
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * the key used to store/retrieve the LoadStatus value
     */
    private static final String KEY_STATUS = "STATUS";

}

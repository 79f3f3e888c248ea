/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and keeps the
 * result in a static field that other code reads through getCurrentPlaylist. Each step records its
 * progress as a LoadStatus. The status goes to a field and also to SharedPreferences, so the
 * static helpers can query it without a service instance. Outcomes go out as local broadcasts that
 * carry the status, filename or playlist id as extras. A cancel request is caught in
 * onStartCommand on the main thread while onHandleIntent may still be busy, and it sets volatile
 * flags that the worker checks after each step.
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

public class Audio625122_PlaylistManager extends IntentService {
  /**
   * Public callers can get this through getActionPrefix, which lets them match every action and
   * broadcast name built below.
   */
  private static final String ACTION_PREFIX =
    "com.mivorio.dev842139.app1072863.Audio625122.PlaylistManager.";

  // Extras use a shorter prefix than the actions and broadcasts.
  private static final String EXTRA_PREFIX =
    "com.mivorio.dev842139.app1072863.PlaylistManager.";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast." +
                                                        "PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast." +
                                                      "PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." +
                                                          "PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast." +
                                                      "PLAYLIST_SAVED";

  public static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
                                                 "extra.TRACK_TYPES_RES_ID";

  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String PREF_NAME = "com.mivorio.dev842139.app1072863.Audio625122.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it survives across service instances; a successful load or expand replaces it
   * before the broadcast goes out.
   */
  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Holds the last value passed to setStatus; the broadcasts read this in-memory copy rather than
   * the preference.
   */
  private volatile LoadStatus status;

  private LocalBroadcastManager broadcastManager;

  public static String getActionPrefix() { return ACTION_PREFIX; }

  public Audio625122_PlaylistManager() {
    super("Audio625122_PlaylistManager");
    status = LoadStatus.UNKNOWN;
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted; a
   * load intent without this extra gets one day (86400000 ms) instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audio625122_PlaylistManager.ACTION_LOAD, null,
                               context, Audio625122_PlaylistManager.class);
    intent.putExtra(Audio625122_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audio625122_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  /**
   * These helpers read the persisted status, not a live field, so they reflect the last status any
   * instance wrote.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == LoadStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    LoadStatus status = readStatus(context);
    return (status == LoadStatus.LOADING ||
            status == LoadStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    LoadStatus status = readStatus(context);
    return (status == LoadStatus.SAVING ||
            status == LoadStatus.EXPANDING);
  }

  /**
   * Returns null if the loader is cancelled or failed, the copy is stale, the file is missing, or
   * an IOException occurs. The cancelled and failed paths leave the status at LOADING, which the
   * caller has already set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    try {
      // The age is measured against a time taken before open, so time spent opening does not count
      // toward it.
      long now = System.currentTimeMillis();

      loader.open(this, filename);
      if (loader.isCancelled()) {
        // Do nothing.
      } else if (loader.hasFailed()) {
        // Do nothing.
      } else {
        long ageMs = now - loader.timestamp;
        // Example: with maxAgeMs 86400000 and a timestamp two days old, ageMs is 172800000, so the
        // result is STALE. A timestamp in the future gives a negative age and is also treated as
        // stale.
        if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) {
          setStatus(LoadStatus.STALE);
          return null;
        }

        playlist = loader.readPlaylist(this);
        setStatus(LoadStatus.FRESH);

        // AudioService is told before onHandleIntent broadcasts the load.
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException x) {
      setStatus(LoadStatus.NOT_FOUND);
    } catch (IOException x) {
      x.printStackTrace();
      setStatus(LoadStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * The status extra comes from the field, so setStatus must run before this call; null filename
   * or id extras are left out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name must match a LoadStatus
   * constant for valueOf to accept it.
   */
  static LoadStatus readStatus(ContextWrapper context) {
    LoadStatus status = LoadStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
                                                           Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = LoadStatus.valueOf(
          prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * A null playlist or a null or empty filename reports ERROR_SAVING without touching the loader.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null ||
        filename == null || "".equals(filename)) {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(LoadStatus.SAVING);

      // Replacing the loader field means a cancel request now targets this save.
      loader = new Playlist.PlaylistLoader(playlist);
      try {
        loader.save(this, filename);

        setStatus(LoadStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException x) {
        x.printStackTrace();
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit writes synchronously, so a readStatus call made right after sees the new value.
   */
  private void setStatus(LoadStatus status) {
    this.status = status;
    writeStatus(PREF_STATUS, status);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void writeStatus(String pref, LoadStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                                                   Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(pref, value.name());
        prefsEditor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A save in progress is left to finish; loading or saving loaders are otherwise cancelled by
   * setting their state directly.
   */
  @Override
  public void onDestroy() {
    if (status != LoadStatus.SAVING) {
      if (loader != null) {
        if (loader.isLoading() || loader.isSaving()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(LoadStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMs);
          // Cancellation is checked before the result, so whatever loadPlaylist returned is thrown
          // away once any cancel flag is set.
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
            // when the loader failed or was cancelled without the cancel flags being seen.
            Intent broadcast = new Intent();
            broadcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction( ACTION_PLAYLIST_LOADED );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );

            // The static playlist is set before broadcasting so receivers calling
            // getCurrentPlaylist get the new one.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(LoadStatus.EXPANDING);

        // Expansion always builds on the current playlist; without one it reports ERROR_EXPANDING
        // with neither filename nor id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then reports ERROR_SAVING for it.
          boolean save = (!"".equals(filename) &&
                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              // Four parallel string arrays from resources supply each track's URL, title,
              // description and type.
              String[] fileUrls = res.getStringArray(filesResId);
              String[] trackTitles = res.getStringArray(titlesResId);
              String[] trackDescriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);

              // The expanded playlist keeps the original's metadata, not just its id and name.
              expander.description = playlist.description;
              expander.album = playlist.album;
              expander.author = playlist.author;
              expander.artwork = playlist.artwork;
              expandedPlaylist = expander.addTracks(fileUrls, trackTitles,
                                                           trackDescriptions,
                                                           trackTypes).build();
            }
          }

          // A cancel that arrives during addTracks or build wins over a successfully built
          // playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist == null) {
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(LoadStatus.EXPANDED);

            // AudioService gets the expanded playlist before it replaces the static one and the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcast = new Intent();
            broadcast.setAction( ACTION_PLAYLIST_EXPANDED );
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expandedPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);

            // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
        } else {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // If there is no current playlist, savePlaylist turns this into ERROR_SAVING.
        setStatus(LoadStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * This runs on the main thread as soon as the intent arrives, before queuing, so a cancel
   * reaches the running loader and expander at once. stopSelf then leads to onDestroy, which
   * cancels them again.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null &&
        ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

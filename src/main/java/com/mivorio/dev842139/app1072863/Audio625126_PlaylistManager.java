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
 * Loads/expands/saves playlists.
 *
 * There can only ever be one instance of the service.
 */
public class Audio625126_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives a destroyed service instance for as long as the process
	 * lives. It is replaced only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Only ACTION_CANCEL sets it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Prefix for all action identifiers.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager."; 
	
	/**
	 * Prefix for all broadcast action identifiers.
	 */
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Prefix for all intent extra identifiers.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.";
	
	// --------------------- Actions -----------------------------------------------
	
	/**
	 * Loads a playlist into memory.
	 * 
	 * Extras: {@link Audio625126_PlaylistManager#EXTRA_FILENAME}, {@link Audio625126_PlaylistManager#EXTRA_MAX_AGE_MILLISECS}
	 * Broadcasts: {@link Audio625126_PlaylistManager#BROADCAST_ACTION_PLAYLIST_LOADED},
	 *             	  {@link Audio625126_PlaylistManager#BROADCAST_ACTION_PLAYLIST_NOT_LOADED},
	 *             	  {@link Audio625126_PlaylistManager#BROADCAST_ACTION_ERROR} 
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	
	/**
	 * Expands the current in-memory playlist, adding files to it.
	 * 
	 * Extras: {@link Audio625126_PlaylistManager#EXTRA_FILES_RES_ID},
	 *         {@link Audio625126_PlaylistManager#EXTRA_TITLES_RES_ID}, {@link Audio625126_PlaylistManager#EXTRA_DESCRIPTIONS_RES_ID},
	 *         {@link Audio625126_PlaylistManager#EXTRA_TRACK_TYPES_RES_ID}, {@link Audio625126_PlaylistManager#EXTRA_SAVE_AFTER_EXPANDING},
	 *         {@link Audio625126_PlaylistManager#EXTRA_FILENAME}
	 * Broadcasts: {@link Audio625126_PlaylistManager#BROADCAST_ACTION_PLAYLIST_EXPANDED},
	 *             	  {@link Audio625126_PlaylistManager#BROADCAST_ACTION_ERROR}
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Saves a playlist to file.
	 * 
	 * Extras: {@link Audio625126_PlaylistManager#EXTRA_FILENAME}
	 * Broadcasts: {@link Audio625126_PlaylistManager#BROADCAST_ACTION_PLAYLIST_SAVED},
	 *             	  {@link Audio625126_PlaylistManager#BROADCAST_ACTION_ERROR}
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Cancels any loading/expanding process.
	 * 
	 * Broadcasts: {@link Audio625126_PlaylistManager#BROADCAST_ACTION_ERROR}
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	

	// --------------------- Broadcasts -----------------------------------------------	
	
	/**
	 * Broadcast version of the {@link Audio625126_PlaylistManager#ACTION_LOAD} action.
	 * 
	 * Extras: {@link Audio625126_PlaylistManager#EXTRA_FILENAME}, {@link Audio625126_PlaylistManager#EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast version of the {@link Audio625126_PlaylistManager#ACTION_EXPAND} action.
	 * 
	 * Extras: {@link Audio625126_PlaylistManager#EXTRA_PLAYLIST_ID}
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast version of the {@link Audio625126_PlaylistManager#ACTION_SAVE} action.
	 * 
	 * Extras: {@link Audio625126_PlaylistManager#EXTRA_FILENAME}
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * The current playlist was not loaded
	 * 
	 * Extras: {@link Audio625126_PlaylistManager#EXTRA_STATUS}, {@link Audio625126_PlaylistManager#EXTRA_FILENAME}
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	

	/**
	 * An error or cancellation happened while loading, saving or expanding a playlist.
	 * 
	 * No Extra: {@link Audio625126_PlaylistManager#EXTRA_FILENAME} and {@link Audio625126_PlaylistManager#EXTRA_PLAYLIST_ID} means there was no playlist to expand
	 * 
	 * Extras: {@link Audio625126_PlaylistManager#EXTRA_FILENAME}, {@link Audio625126_PlaylistManager#EXTRA_PLAYLIST_ID}, {@link Audio625126_PlaylistManager#EXTRA_STATUS}
	 */
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";	

	
	// --------------------- Extras -----------------------------------------------	
	
	/**	 
	 * Playlist status as a string.  Can be converted using {@link LoadStatus#valueOf(String)}
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";	

	/**
	 * Playlist filename.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * File identifiers string-array resource identifier.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * Track titles string-array resource identifier.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * Track descriptions string-array resource identifier.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * Track types string-array resource identifier.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Save playlist after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Max age of saved playlist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Playlist id.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	

	public Audio625126_PlaylistManager() {
		super(Audio625126_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue. onHandleIntent handles one
	 * intent at a time, so a CANCEL handled there would only be seen after the load or expand it
	 * is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {		
					expander.cancel();
				}
				// stopSelf() with no start id stops the service even if intents are still queued.
				// onDestroy then interrupts any loader or expander still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 h × 60 min × 60 s × 1000 ms = 86400000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if (filename == null || "".equals(filename)) {					
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A loaded playlist is published only if no cancel arrived and neither the
					// loader nor the expander is still busy. Otherwise it is reported as
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isLoading()) && (expander == null || !expander.isRunning())) {
						if (playlist == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist tells receivers why: NOT_FOUND,
							// STALE, ERROR_LOADING, or LOADING when the loader stopped early.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// Notify 
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;				
				if (playlist != null) {				
					final String id = playlist.id;
					// All four ids are required. 0 is not a valid resource id, and getStringArray
					// throws Resources.NotFoundException for an id it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// A missing filename passes the empty-string check. savePlaylist then rejects
					// the null and broadcasts ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(intent.getStringExtra(EXTRA_FILENAME)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final Playlist expandedPlaylist;					
					if (cancelled) {
						// Notify broadcast
						setStatus(LoadStatus.CANCELLED_EXPANDING);	
						broadcastError(null, playlist.id);						
						expandedPlaylist = null;						
					} else {
						final Resources res = getResources();
						if (res != null) {
							// find the data
							// Do the expanding into the new playlist				
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
														
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.category = playlist.category;								
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					}					
					// AFTER expanding
					if (expander != null && expander.isRunning()) {
						// cancelled
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);						
					} else if (expandedPlaylist != null) {
						// success
						setStatus(LoadStatus.EXPANDED);
						// hand the expanded playlist to the service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// broadcast the expanded playlist
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current only on success. On error or
						// cancel the previous playlist stays current.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);				
						broadcastManager.sendBroadcast(broadcast);
						if (saveAfterExpand) {
							// save the playlist object, SAVED broadcast is sent, or error
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// error
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// error
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {				
				// handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// This replaces the loader field, so a later cancel or onDestroy acts on this save's
			// loader rather than an earlier load's.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				// Broadcast success
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				// Broadcast error
				broadcastError(filename, null);
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// towards the playlist's age.
			final long now = System.currentTimeMillis();								
			loader.open(this, filename);
			// If the loader is still loading or was interrupted by a cancel, this returns null
			// and the status stays LOADING.
			if (!loader.isLoading() && !loader.isCancelled()) {
				// For example, with the default maximum of 86400000 ms, a playlist saved 25
				// hours earlier has an age of 90000000 ms and is STALE. A timestamp in the
				// future gives a negative age, which is also STALE unless the check is
				// disabled.
				final long age = now - loader.timestamp;
				// a max age of zero or less disables the age check
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					final Playlist playlist = loader.readPlaylist(this);										
					setStatus(LoadStatus.FRESH);
					// tell the service to start using this playlist
					AudioService.onPlaylistLoaded(playlist);						
					return playlist;
				} else {
					setStatus(LoadStatus.STALE);
				}					
			} 
		} catch (FileNotFoundException fe) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);				
		}
		return null;
	}
	
	private void saveStatus(final String key, final LoadStatus value) {
		// Save status in shared-preferences
		// The preferences name and the "STATUS" key must match readStatus, or other components
		// will only ever read UNKNOWN.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call made right after this sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every status change is persisted as well as kept in memory. The in-memory value is what
	 * broadcastError sends.
	 */
	private void setStatus(final LoadStatus status) {		
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not interrupted while the status is SAVING, so a save in progress is left to
		// finish.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();		
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();		
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included. Filename and id are added only when non-null, so
		// receivers must handle either one being absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	// ----------------- STATIC METHODS ----------------------------------------------------
	/**
	 * Special method which creates a load intent to start loading a playlist object.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component means only this service receives the intent, whatever the action
		// string is.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio625126_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the max-age check
		return intent;
	}
	
	/**
	 * Reads the saved playlist-status.
	 * @return status or UNKNOWN.
	 */
	static LoadStatus readStatus(final ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is not a
			// LoadStatus constant. Renaming a constant breaks previously saved values.
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get the current in-memory playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current in-memory playlist
	 */
	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * These read the persisted status, not the in-memory field. If the process dies mid-load,
	 * LOADING or EXPANDING remains stored until the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return (readStatus(ctx) == LoadStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		LoadStatus status = readStatus(ctx);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	
	/**
	 * Prefix for all action identifiers.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

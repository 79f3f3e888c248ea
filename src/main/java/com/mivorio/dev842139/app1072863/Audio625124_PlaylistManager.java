/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every status change is both kept in
 * memory and written to shared preferences, so other components can check progress through the
 * static helpers without a service instance. A load that succeeds sets the static current
 * playlist. An expand builds a new playlist from that current one plus string-array resources and
 * can then save it. Cancel intents are caught in onStartCommand on the main thread. They flag the
 * volatile loader and expander while the worker may still be using them.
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

public class Audio625124_PlaylistManager extends IntentService 
{
	/*
	 * ----------------------------------------------------------------------
	 * Constants
	 * ----------------------------------------------------------------------
	 */
	private static final String ACTIONS_PREFIX = "com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.";
	
	/**
	 * These actions are dispatched in onHandleIntent. ACTION_CANCEL takes effect earlier, in
	 * onStartCommand, and reaches onHandleIntent only as a no-op.
	 */
	public static final String ACTION_LOAD	 	 = ACTIONS_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND 	 = ACTIONS_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE	 	 = ACTIONS_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL	 = ACTIONS_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED     = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_SAVED      = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_ERROR      = ACTIONS_PREFIX + "broadcast.ERROR";	
	
	/**
	 * The action prefix without its trailing dot, for example "a.b.PlaylistManager." becomes
	 * "a.b.PlaylistManager", used as the preferences file name.
	 */
	private static final String PREFS_FILE_PATH = ACTIONS_PREFIX.substring(0,(ACTIONS_PREFIX.length()-1));
		
	private static final String PREF_STATUS = "STATUS";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.PLAYLIST_ID";
	
	/*
	 * ----------------------------------------------------------------------
	 * Private static data
	 * ----------------------------------------------------------------------
	 */
	private static Playlist          currentPlaylist;
     
	/*
	 * ----------------------------------------------------------------------
	 * Private data
	 * ----------------------------------------------------------------------
	 */
	private   volatile boolean                 cancelled;
	/**
	 * Null until onCreate runs. IntentService calls onCreate before it delivers any intent to
	 * onHandleIntent.
	 */
	private   LocalBroadcastManager            broadcaster;  
	/**
	 * The in-memory copy of the last status passed to setStatus. Error and not-loaded broadcasts
	 * report its name.
	 */
	private   volatile LoadStatus              status = LoadStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy change these objects on the main thread while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio625124_PlaylistManager() 
	{
		super("Audio625124_PlaylistManager");
	}

	/**
	 * A max age of 0 makes load accept a file of any age. A load intent without this extra falls
	 * back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent (Context context, String filename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio625124_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and is young enough.
	 * For example, a timestamp 10000 ms old with a max age of 5000 ms gives STALE and null. When
	 * the max age is positive, a timestamp later than now (negative age) is also STALE. If the
	 * open is cancelled or fails without an exception, the status is left as the caller's LOADING.
	 */
	private Playlist load (String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try 
		{
			long now = System.currentTimeMillis();
			loader.open(this, filename);	
			if (loader.isCancelled() == false && loader.hasFailed() == false) 
			{
				long age = now - loader.timestamp;
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
				{
					playlist = loader.readPlaylist(this);	
					setStatus(LoadStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for cancellation
					// and before currentPlaylist is set.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					// The local copy is too old: it needs replacing.
					setStatus(LoadStatus.STALE);
				}
			}
		} 
		catch (FileNotFoundException e) 
		{
			setStatus(LoadStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the latest setStatus of any instance.
	 * LoadStatus.valueOf throws IllegalArgumentException if the stored string is not a constant
	 * name.
	 */
	static LoadStatus readStatus (ContextWrapper context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_PATH, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) 
		{
			String status = prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
			return LoadStatus.valueOf(status);
		}
		return LoadStatus.UNKNOWN;	
	}
	
	public static String getActionPrefix()
	{
		return ACTIONS_PREFIX;
	}
	
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException takes the same path. The loader field is replaced,
	 * so a later cancel or onDestroy acts on this saving loader.
	 */
	private void save (Playlist playlist, String filename)
	{
		boolean except = false;
		if (playlist == null || filename == null || "".equals(filename)) except = true;
		if (!except)
		{
			setStatus(LoadStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			try 
			{
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
			} 
			catch (IOException e) 
			{
				except = true;
				e.printStackTrace();
			}
		}
		if (except)
		{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}
	}	
	
	/**
	 * commit() in putStatus writes synchronously, so the persisted value is in place before this
	 * returns.
	 */
	private void setStatus (LoadStatus newStatus)
	{
		status = newStatus;
		putStatus (PREF_STATUS, newStatus);
	}
	
	private void broadcastSaved(String filename) 
	{
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED); 
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(saved);
	}
	
	private void putStatus (String key, LoadStatus enumValue)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_PATH, Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(key, enumValue.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError (String filename, String playlistId) 
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_PLAYLIST_ERROR); 
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure or cancellation happened.
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(error);
	}
	
	static Playlist getCurrentPlaylist () { return currentPlaylist; }

	/**
	 * These check only persisted state. A status left over from a process that died mid-operation
	 * still reads as in progress.
	 */
	static boolean isExpanding(ContextWrapper context) 	    { return readStatus(context) == LoadStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) 	    { LoadStatus s = readStatus(context); return s == LoadStatus.LOADING || s == LoadStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper context) 		    { LoadStatus s = readStatus(context); return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING; }
	
	/*
	 * ----------------------------------------------------------------------
	 * Overridden methods
	 * ----------------------------------------------------------------------
	 */	
	@Override
    public void onCreate() 
    {
		super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public void onDestroy() 
    {
		// A loader whose status is SAVING is left running. Any other loading or saving loader is
		// marked cancelled, and a pending or running expander is cancelled.
		if (this.status != LoadStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) this.expander.cancel();
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	// Load something.
				this.setStatus(LoadStatus.LOADING);
				
				String filename      = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms (24 hours) when the intent has no max-age extra.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = load(filename, maxAgeMilliSecs);
					// The loaded result is dropped if the cancel flag is set or the loader or
					// expander reports cancelled. In that case CANCELLED_LOADING replaces whatever
					// status load set.
					if ((!cancelled) && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							// If playlist is null, there's no point announcing loaded!
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED); 
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loaded);
						}
						else
						{
							Intent notLoaded = new Intent();
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status load left behind: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the open was cancelled or failed.
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoaded);
						}
					}
					else
					{
						// The load has been cancelled.
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
            	// Expand.
				this.setStatus(LoadStatus.EXPANDING);

				Playlist playlist 	 = currentPlaylist;
				if (playlist != null)
				{
					String playlistId   = playlist.id; 
					// A missing extra gives id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int ttypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename     = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded. A null filename still enables saving,
					// and save then turns it into ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// The cancel flag is checked only once here, before the build. A cancel that
					// arrives later is caught by the expander check below.
					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
				        Resources resources = getResources();
				        if (resources != null)
				        {
				        	// The new playlist keeps the current playlist's id, name and metadata
				        	// and gets tracks from the four arrays.
				        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name); 
				        	String[] files  = resources.getStringArray(filesResId);
				        	String[] titles = resources.getStringArray(titlesResId);
				        	String[] descrs = resources.getStringArray(descrsResId);
				        	String[] ttypes = resources.getStringArray(ttypesResId);
				        	
				        	expander.description = playlist.description;
				        	expander.source      = playlist.source;
				        	expander.author      = playlist.author;
				        	expander.artwork     = playlist.artwork;
				        	
				        	newPlaylist = expander.addTracks(
				        			files, 
				        			titles, 
				        			descrs, 
				        			ttypes)
						    				.build();
				        }
					}
				
				    // Checked after the build, so a cancel that arrives during addTracks or build
				    // discards the result.
				    if (expander != null && expander.isCancelled())
				    {
				    	// The expand has been cancelled.
				    	setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
				    }
				    else if (newPlaylist != null)
				    {
				    	this.setStatus(LoadStatus.EXPANDED);

				    	// AudioService receives the expanded playlist.
				    	// currentPlaylist is swapped to the expanded one only below.
				    	AudioService.onPlaylistExpanded(newPlaylist);
				    	Intent expanded = new Intent();
				    	expanded.setAction(BROADCAST_PLAYLIST_EXPANDED); 
				    	expanded.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = newPlaylist;
				    	// The broadcast carries the expanded playlist's id, which currentPlaylist
				    	// now holds.
				    	expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				    	broadcaster.sendBroadcast(expanded);
				    	
						if (saveAfterExpanding)
						{
							// Saving runs on the same worker thread, so SAVED or ERROR_SAVING
							// overwrites EXPANDED before the next intent is handled.
							save(newPlaylist, filename);
						}
				    }
				    else 
				    {
				    	this.setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
				    }
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	// Save the current playlist.
				this.setStatus(LoadStatus.SAVING);

				// If no playlist has been loaded, currentPlaylist is null and save reports
				// ERROR_SAVING.
				save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This runs on the main thread as each intent arrives, before it is queued. A cancel can
		// therefore flag work that onHandleIntent is still doing on the worker.
		if (intent != null)
		{
		    String action = intent.getAction();
	        if (action != null && ACTION_CANCEL.equals(action)) 
	        {
				// Nothing in this class sets the flag back to false. Later load or expand intents
				// handled by this instance therefore end as cancelled.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Asks the service to stop, which leads to onDestroy cancelling any loader or
				// expander still active.
				stopSelf();
	        }
		}
		// The cancel intent is still passed on and queued, and it reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar whose buttons, seek
 * bar and shuffle and repeat indicators drive a bound AudioService, while a bound
 * AudioCacheService tracks downloads. The playlist is built directly from resource arrays or, when
 * expandable, loaded and expanded by a playlist manager service that answers with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers three receivers,
 * and onStop saves, unbinds and unregisters them. isPlaylistActive, which compares the activity's
 * playlist with the service's, decides whether playback state is shown. Track info is fetched
 * behind progress dialog 3 and shown in dialog 2.
 */
package com.mivorio.dev842139.app1072863;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control bar button and as the PlaylistAdapter's listener
 * for row taps and row context menus, so all user input funnels into the methods below.
 */
public class Audio625126 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean enabledFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
	/**
	 * Last actual toolbar swatch colour, painted behind the control bar by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Text last given to setTrackTitle, kept even when the title view is missing; it is compared
	 * with the no_track string to decide whether the title may be replaced, and it survives
	 * recreation through the "StatusText" key.
	 */
	private String statusText;
	/**
	 * Null until playerConnection connects and again after onDestroy, so every use is guarded by a
	 * null check or by isPlaylistActive.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Taken from bindService's return value in onStart and set again on connect; a true value
	 * makes onStop unbind the cache connection.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A fresh task is started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated layout of track info dialog 2; it stays null until onCreateDialog builds that
	 * dialog, and updateTrackInfoViews does nothing before then.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved from the live view in
	 * onSaveInstanceState and reapplied when the description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the content of dialog 2; an empty or null artist, album, year,
	 * station or description hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it is non-null only while progress dialog 3 is in
	 * use and is saved as "GettingTrackInfo" so a recreated activity resumes the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch currently running for pendingItem, cancelled when dialog 3 is cancelled and in
	 * onDestroy.
	 */
	InfoLoader metadataTask;
	/**
	 * Live stream URI that isNewBadHtml rejects: a stream equal to it skips the station info fetch
	 * and shows empty station info. Written and read across threads, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist manager service; it then is saved in
	 * onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the service are present, unless
	 * autoPlayTrack names a track.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose expanded action view serves as the busy indicator; null before the menu
	 * exists or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation request made before the options menu existed, so
	 * onCreateOptionsMenu can start it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel handlers reset it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheInterface infoTask;
	/**
	 * The view fields are looked up lazily; onStop clears titleView and seekBar so they are looked
	 * up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from ActivityIdResolver.getActivityId.
	 */
	int activityId = -1;
	/**
	 * Context menu action (1 ringtone, 2 notification, 3 alarm) waiting for a permission, and the
	 * track it applies to; -1 means nothing is pending. The action number also serves as the
	 * permission request code.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single reused Toast, so a quick series of messages replaces the text rather than queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colours are placeholders until applyThemeColors derives them from the toolbar theme or
	 * swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested marks a bind already
	 * issued but not yet connected, so onStart and playTrack do not bind twice and onStop unbinds
	 * in either state.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag gates both adding its context menu entry and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the menu.
	 */
	private boolean shareOptionVisible = true;
	/**
	 * Visibility the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that constructs the activity; task callbacks post
	 * dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra, played once when both the service
	 * and the playlist are available, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	// Connection object for the player service
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder boundService) {
			// The binder is a LocalServiceBinder whose service reference is read with get(); the
			// cast assumes the bound service is an AudioService.
			audioService = (AudioService) ((LocalServiceBinder) boundService).service.get();
			serviceBound = true;
			// Service is now connected so it's safe to talk to it

			updatePlaybackUi();
			// A service already paused on this playlist shows the blinking time label straight
			// away.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}

			// Reconciles the two playlists: a non-empty service list equal by isSameAs replaces
			// the activity's object so index and state come from the service; an empty or missing
			// service list receives the activity's list; a different non-empty service list leaves
			// both untouched.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						// Restore playlist and position from service
						playlist = serviceList;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// No current audio service playlist - use activity's playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}

				// Autoplay runs after reconciling so the service already holds this playlist; an
				// explicit autoPlayTrack takes precedence over autoPlayPending, and both requests
				// are consumed.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Mode icons are refreshed because the mode fallbacks can now read from the service.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// This is called by Android system when connection to service is lost.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder boundService) {
			cacheService = (AudioCacheService) ((LocalServiceBinder) boundService).service.get();
			cacheBound = true;
			// Service is now connected so it's safe to talk to it
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio625126_cache.dat");
			// doInBackground reads the activity through this field, so it must be assigned before
			// execute.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio625126.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// This is called by Android system when connection to service is lost.
			cacheBound = false;
			// A lost connection also drops infoTask.
			infoTask = null;
		}
	};

	// Toggles visibility of the current time label while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so after a pause
	 * updatePlaybackUi has to start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			int pos;
			if (seekBar != null) {
				pos = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the label then shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. A non-empty title gets the album, artist and year that
	 * are present appended in parentheses, for example title "Song", no album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". A shareable URL follows after one space; without a title
	 * only the URI is used. The result is always passed through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Album, artist and year are joined with ", " in that order, and absent parts are
				// skipped without leaving a stray separator.
				if (hasAlbum || hasArtist || hasYear) {
					String trackDetails = title + " (";
					if (hasAlbum) {
						trackDetails += album;
						if (hasArtist) {
							trackDetails += ", " + artist;
						}
						if (hasYear) {
							trackDetails += ", " + year;
						}
					}
					else {
						if (hasArtist) {
							trackDetails += artist;
							if (hasYear) {
								trackDetails += ", " + year;
							}
						}
						else if (hasYear) {
							trackDetails += year;
						}
					}
					title = trackDetails + ")";
				}
				if (audioItem.hasShareableUrl()) {
					if (title.length() > 0) {
						nowPlayingText = title + " ";
					}
					else {
						nowPlayingText = title;
					}
					nowPlayingText += audioItem.uri;
				}
				else {
					nowPlayingText = title;
				}
			}
			else {
				String mediaUri = audioItem.uri;
				if (mediaUri != null && mediaUri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		// Even with an empty nowPlayingText this returns the formatted listening_to string.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Storage permission gate for the three sound actions. The pending action and track are stored
	 * first so the permission result or dialog handlers can use them. Without permission it either
	 * shows a rationale dialog whose OK requests the permission, or requests it directly, and
	 * returns; onRequestPermissionsResult then finishes. With permission it maps type 1, 2 or 3 to
	 * a RingtoneManager type and clears the pending state.
	 */
	private void checkPermissionAndSet(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingRequestTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio625126.this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		switch (type) {
		case 1: startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
		case 2: startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
		case 3: startSetSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
		default: break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting a file up to age
	 * milliseconds old (86400000 is 24 hours). PlaylistManagerReceiver handles the PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED reply.
	 */
	private void loadPlaylist(long age) {
		Intent i = new Intent("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.action.LOAD", null,
				this, Audio625126_PlaylistManager.class);
		i.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME", "Audio625126_playlist.json");
		i.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(i);
	}

	/**
	 * Fills the dialog fields for a live stream. Station info other than the empty sentinel
	 * (compared by identity) adds the current song under the item title after a blank line and
	 * builds a five-line station block; otherwise only the item title is shown. Artist, album and
	 * year are always cleared so those sections hide.
	 */
	private void fillTrackInfo(AudioItem item, StationInfo info) {
		String shoutcast;
		if (info != null && info != StationInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
			+ newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
			+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
			+ newline + getString(R.string.metadata_max_listeners, info.maxListeners)
			+ newline + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state immediately, then posts the dialog switch to the handler: progress
	 * dialog 3 is removed, the fields are filled, the scroll is reset to the top and dialog 2 is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon in the inactive colour; SHUFFLE keeps the current
	 * drawable and tints it with the primary colour; any other mode gets the plain icon in the
	 * inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button == null) return;
		int color;
		switch (mode) {
		case SEQUENTIAL:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = inactiveColor;
			break;
		case SHUFFLE:
			color = primaryColor;
			break;
		default:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, reshuffling both for
	 * SHUFFLE; the mode is stored under "PLAYLIST_MODE" by enum name, which getSavedShuffleMode
	 * parses with valueOf, and a non-empty message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows follow the new order.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is reshuffled only when hasSameOrder reports that its order differs
			// from the activity's list, or when there is no activity list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
			&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Update preferences
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the tint
	 * applied at the end is the inactive colour for OFF and the primary colour otherwise.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view == null) return;
		int color;
		switch (mode) {
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = inactiveColor;
			break;
		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = primaryColor;
			break;
		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			color = primaryColor;
			break;
		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The service, the activity playlist and the icon are updated, then the mode is stored under
	 * "REPEAT_MODE" by enum name for getSavedRepeatMode to parse.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		// Update preferences
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by buttonId; the cancel listener
	 * covers dismissal by back or an outside touch, so every path clears or acts on the pending
	 * request.
	 */
	private void showPermissionDialog(
	String msgStr
	, DialogInterface.OnClickListener rationaleListener
	, DialogInterface.OnCancelListener cancelListener
	) {
		new AlertDialog.Builder(this)
		.setMessage(msgStr)
		.setPositiveButton(android.R.string.ok, rationaleListener)
		.setNegativeButton(android.R.string.cancel, rationaleListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when the service plays this
	 * activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaylistActive();
		if (playButton == null) { playButton = findViewById(R.id.play); }
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resolves the cache file name to a path through the cache service and checks that the file
	 * exists; it is false when the cache service is unbound or the path is empty. Called from the
	 * sync task's worker thread.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * False for null and for the URI recorded in lastBadHtml, true for anything else.
	 */
	private boolean isNewBadHtml(String badHtml) {
		boolean isNewBad = true;
		if (badHtml == null || badHtml.equals(lastBadHtml)) {
			isNewBad = false;
		}
		return isNewBad;
	}

	/**
	 * Android 6.0 and later require the user to grant WRITE_SETTINGS on a system screen; OK opens
	 * that screen for this package with request code 50, and onActivityResult resumes the pending
	 * action from there.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingRequestTrack = trackIndex;

		showPermissionDialog(
		getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev842139.app1072863"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		});
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newList) {
		// When the service has no playlist, the new list is handed over directly.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Comparison state is prepared before sameAs is called.
				Playlist.prepareComparison();
				// If the service plays neither the activity's previous list (sameAs) nor one
				// matching the new list (isSameAs), the service keeps its own list untouched.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSameAs(newList)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service list's current index is reused only if it still points at the
					// service's current item; otherwise the item is looked up in the new list by
					// equality, then by URI, and -1 means it was not found.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newList.indexOf(item);
							if (index == -1) {
								index = newList.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index outside the new list leaves its current index as it was.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state so the rows show the right
				// play or pause state.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Empty or null text is ignored; the same toast object is reused for every message.
	 */
	private void showToast(String toastText) {
		if (toastText == null || toastText.length() == 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastText);
			toast.show();
		}
	}

	/**
	 * -1 means "derive": the primary colour becomes the contrast colour of the toolbar theme's
	 * colour, and if no toolbar theme resolves, the previous primary colour stays. inactiveColor
	 * is a muted mix of the toolbar colour and the primary colour, or equals the primary colour
	 * when there is no toolbar theme. Playback controls and text take the primary colour; shuffle
	 * and repeat indicators take the inactive colour.
	 */
	void applyThemeColors(int itemColor) {
		if (itemColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				int outerColor = ThemeUtils.getThemeColor(this, resId);
				itemColor = primaryColor = ThemeUtils.getContrastColor(outerColor);
			}
		}
		else {
			primaryColor = itemColor;
		}

		int mid = primaryColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			int outerColor = ThemeUtils.getThemeColor(this, resId);
			mid = ThemeUtils.getMutedColor(outerColor, primaryColor);
		}

		inactiveColor = mid;

		ImageView imageView;
		imageView = findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		int color = primaryColor;

		TextView textView;
		textView = findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(color);
		textView = findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(color);

		imageView = findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		color = primaryColor;

		textView = findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(color);
	}

	/**
	 * Runs the guards in order, each ending with a long toast: external storage mounted, playlist
	 * present, valid index with an item, not a live stream, and telephony available for ringtones.
	 * Only then is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void startSetSound(final int trackIndex, final int type) {
		if (!isExternalStorageMounted()) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		boolean isValid = playlist.isValidIndex(trackIndex);
		AudioItem audioItem = (isValid) ? playlist.getItem(trackIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.AUDIO_ITEM", audioItem);
		serviceIntent.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setTotalTime(String showTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(showTime);
	}

	/**
	 * Moves the playlist's current index, then plays only if the adapter yields an item and the
	 * service is present. The play intent is sent with startService so playback continues after
	 * this activity unbinds.
	 */
	private void playTrack(int trackindex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackindex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackindex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", trackindex);
			startService(i);

			// Clearing the title view makes updatePlaybackUi rewrite the title from the service
			// even if a title is already shown.
			titleView = null;
			// When not yet bound, the same play intent is used to bind; onServiceConnected then
			// refreshes the UI, so the early return is enough.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTime(String showTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(showTime);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks see the latest
	 * text.
	 */
	private void setTrackTitle(String showText) {
		statusText = showText;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) titleView.setText(showText);
	}

	/**
	 * Registers an empty playlist, carrying the name, id and current modes, as the manager's
	 * current playlist, then sends the resource array ids the manager expands into it and asks it
	 * to save afterwards. The refresh animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio625126_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio625126/playlist_4";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getCurrentShuffleMode();
		expander.repeatMode = getCurrentRepeatMode();
		expander.id = getClass().getName();
		Audio625126_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625126_track_files);
		i.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625126_track_titles);
		i.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625126_track_descriptions);
		i.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625126_track_types);
		i.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME", "Audio625126_playlist.json");
		i.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and rebound to the current playlist afterwards; the
	 * saved scroll position is then restored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio625126
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isActivePlaylist = playlist.isSameAs(servicePlaylist);
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so a track of this playlist that is paused is not restarted; the
				// request is consumed in every case.
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isActivePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// implements replacement method for Activity.getPreferences
	private SharedPreferences getPlayerPrefs() {
		// A fixed preferences file holding the shuffle and repeat modes, separate from the
		// activity preferences used for the scroll position.
		return getSharedPreferences("com.mivorio.dev842139.app1072863.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; because getSavedRepeatMode falls back to OFF whenever preferences
	 * exist, the playlist and service fallbacks apply only if getPlayerPrefs returns null.
	 */
	private Playlist.RepeatMode getCurrentRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getCurrentRepeatMode: the saved shuffle mode, then the playlist, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Returns repeat mode from saved preferences (null if there are no preferences)
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// Get a string from preferences, using OFF as the default value
			String rptString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Convert the string to RepeatMode
			repeatMode = Playlist.RepeatMode.valueOf(rptString);
		}
		return repeatMode;
	}

	// Returns shuffle mode from saved preferences (null if there are no preferences)
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// Get a string from preferences, using SEQUENTIAL as the default value
			String plsmString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Convert the string to ShuffleMode
			shuffleMode = Playlist.ShuffleMode.valueOf(plsmString);
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Retrieve the last list index
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int trackindex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				// Scroll to last index (or 0, the default, if there was no last index)
				layoutManager.scrollToPosition(trackindex);
			}
		}
	}

	private void saveScrollPosition() {
		// Save the current list index
		if (layoutManager == null) return;

		// The first fully visible row is stored; NO_POSITION, for example with an empty list,
		// stores 0.
		int trackindex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (trackindex == RecyclerView.NO_POSITION) trackindex = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", trackindex);
				// Save the current playback state
				if (playlist != null) {
					// The playlist's player state and current index are stored alongside, by enum
					// name and as an int.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The seek bar is looked up if needed; the label is reset even when the seek bar is missing.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isPlaylistActive() {
		// False when the service is unbound, there is no playlist, or the service plays a
		// different playlist by isSameAs.
		if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) return false;
		return true;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 the permission comes from the manifest, so true is returned without
		// asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Also true when no TelephonyManager is available; false only for PHONE_TYPE_NONE.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startBlink() {
		if (blinker != null) blinker.start();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present its action view expands at once; otherwise the request is
	 * remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean wantProgress = true;
		if (refreshMenuItem != null) {
			wantProgress = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = wantProgress;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Resyncs the control bar with the service. The seek bar is looked up again on every call. For
	 * the active playlist with a loaded track it sets the max to the duration, fills both time
	 * labels (-1 shows 0:00) and restarts the per-second updater while playing. Otherwise it
	 * disables the bar, zeroes the labels, shows no_track and redraws the rows.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isPlaylistActive()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				int max = audioService.getDuration();
				seekBar.setMax(max);
				// The service's text replaces the title only when the title view was cleared or
				// the title is empty or no_track, so an error or a newer broadcast title is not
				// overwritten.
				if (titleView == null
				|| statusText == null || (statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				String showTime;
				if (pos != -1) {
					seekBar.setProgress(pos);
					showTime = TimeFormat.format(pos);
				}
				else {
					seekBar.setProgress(0);
					showTime = "0:00";
				}
				setCurrentTime(showTime);
				int duration = audioService.getDuration();
				if (duration != -1) {
					showTime = TimeFormat.format(duration);
				}
				else {
					showTime = "0:00";
				}
				setTotalTime(showTime);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while this playlist is active; the time label follows
			// the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser || audioService == null) return;
					if (isPlaylistActive()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE request, which
	 * writes it to the JSON file.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.action.SAVE",
				null, this, Audio625126_PlaylistManager.class);
		i.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME", "Audio625126_playlist.json");
		Audio625126_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getCurrentShuffleMode());
		updateRepeatIcon(getCurrentRepeatMode());
	}

	/**
	 * The label is forced visible because the blinker may stop while it is hidden.
	 */
	private void resetBlink() {
		if (blinker == null || currentTimeView == null) return;
		blinker.stop();

		currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onTrackSelected(int trackindex) {
		// Negative indices from the adapter are ignored.
		if (trackindex < 0) return;
		playTrack(trackindex);
		// Analytics event name and title; the results are not used here
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry's group id names the action and its item id is the
	 * row position, which onContextItemSelected decodes. Track info is offered only for an
	 * existing item and the ringtone entry only on devices with telephony. PlaylistAdapter adds
	 * cache and playback actions from the item's cache entry and, only for the current track of
	 * the active playlist, the service state.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || (!playlist.isValidIndex(position))) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && (hasTelephony()))
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		if (item != null) {
			PlaylistAdapter.addTrackActions(menu, position, item,
					(cacheService != null) ? cacheService.getItem(item.uri) : null,
					(audioService != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) ? audioService.getState() : null);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio625126_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared parentResolver for the "material" parent.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 returns from the write settings screen; if the permission is now
		// granted, the pending action continues through the storage permission check, and
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
					checkPermissionAndSet(pendingRequestCode, pendingRequestTrack);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Media control buttons click listener
	@Override
	public void onClick(View v) {
		if (v == null) return;

		int id = v.getId();
		// Play hands the activity's playlist to the service and plays its current index, or 0
		// without a playlist.
		if (id == R.id.play) {
			// Start playback of selected track
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service only for the active playlist; otherwise
			// they just move the local current index and redraw the rows.
			if (isPlaylistActive()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
			Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				 setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
			// new mode.
			Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int menuGroupId = item.getGroupId();
		Intent intent = null;
		boolean sendEvent = false;
		boolean handled = false;
		AudioItem audioItem;
		switch (menuGroupId) {
		case 1: // ringtone
			if (ringtoneMenuEnabled) {
				// Settings write permission is checked first; the storage permission check follows
				// inside checkPermissionAndSet.
				if (canWriteSettings()) {
					checkPermissionAndSet(1, trackIndex);
				}
				else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;
		case 2: // notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSet(2, trackIndex);
				}
				else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSet(3, trackIndex);
				}
				else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;
		case 4: // share
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// buildNowPlayingText always returns the formatted listening_to string, so
						// the fallback to the activity name depends on that string's length.
						String nowPlayingText = buildNowPlayingText(audioItem);
						boolean noTitle = nowPlayingText.length() == 0;
						if (noTitle) {
							nowPlayingText = getString(R.string.listening_to,
							ActivityIdResolver.getActivityName(this, activityId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6: // track info
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
					// pendingItem.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11: // download and play
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent distinct from earlier ones,
					// since PendingIntent reuses an existing one whose request code and intent
					// match.
					int requestCode = IdGenerator.nextId();
					Playlist pl = playlist;
					String initialTitle = audioItem.title;

					// Intent given to the player service once the download allows playback
					Intent serviceIntent = new Intent("com.mivorio.dev842139.app1072863.audio.action.PLAY", null, this, AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						serviceIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYLIST_ID", pl.id);
					}
					serviceIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYLIST_MANAGER_PREFIX",
										   Audio625126_PlaylistManager.getActionPrefix());
					if (initialTitle != null && (!(initialTitle.isEmpty()))) {
						serviceIntent.putExtra("com.mivorio.dev842139.app1072863.extra.TITLE", initialTitle);
					}
					Intent loadIntent = Audio625126_PlaylistManager.createLoadIntent(this, "Audio625126_playlist.json");
					serviceIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYLIST_LOAD_INTENT",
										   PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
						break;
					}

					// A bound cache service starts the download with autoplay directly; otherwise
					// a DOWNLOAD intent with AUTOPLAY carries the same pending play intent.
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
					}
					else {
						// Intent given to the cache service to download the item
						Intent cacheIntent = new Intent("com.mivorio.dev842139.app1072863.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(cacheIntent);
					}
					sendEvent = true;
				}
			}
			break;
		case 12: // queue for download
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Queueing goes directly to a bound cache service, or else through a DOWNLOAD
					// intent with AUTOPLAY false started after the switch.
					if (cacheService == null) {
						intent = new Intent(
						"com.mivorio.dev842139.app1072863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", false);
					}
					else {
						cacheService.download(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(trackIndex);
			sendEvent = true;
			break;
		case 16: // pause
			// Pause and stop apply only when the row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;
		case 18: // rewind to start
			// On the active current track, playback seeks to 0 and stored progress is reset; on
			// any other track only the stored progress is reset, which needs the cache service.
			// The rows redraw only if something changed.
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) cacheService.setProgress(playlist.getUri(trackIndex), 0);
					handled = true;
				}
				else {
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						handled = true;
					}
				}
				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // delete download
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Deletion goes directly to a bound cache service, or else through a DELETE
					// intent started after the switch.
					if (cacheService == null) {
						intent = new Intent(
						"com.mivorio.dev842139.app1072863.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", audioItem.uri);
					}
					else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (intent != null) startService(intent);
		if (sendEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio625126_activity_title);
		// The stub is inflated with the controls layout. An inflated id of View.NO_ID leaves the
		// inflated view with the id from its own layout.
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub must be inflated before the buttons are looked up, because they live in the
		// inflated controls layout.
		if (stub != null) {
			// Specify the desired layout resource for the stub before inflating
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) { playButton = findViewById(R.id.play); }
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton view;
		view = findViewById(R.id.prev);
		if (view != null) view.setOnClickListener(this);
		view = findViewById(R.id.next);
		if (view != null) view.setOnClickListener(this);
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) view.setOnClickListener(this);
		view = findViewById(R.id.indicator_repeat);
		if (view != null) view.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityId == -1) {
			activityId = ActivityIdResolver.getActivityId(this);
		}

		// True when track info is shown or was being fetched before recreation
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// A saved pendingItem also counts as restoring track info, so the fetch resumes once
			// dialog 3 is restored.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is not busy, an expandable list is loaded with a 24 hour maximum age,
		// or 0 while track info is shown or pending, and a fixed list is built synchronously from
		// the resource arrays.
		if (!Audio625126_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
											R.array.Audio625126_track_types,
											R.array.Audio625126_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio625126/playlist_4";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
												R.array.Audio625126_track_files,
												R.array.Audio625126_track_titles,
												R.array.Audio625126_track_descriptions,
												R.array.Audio625126_track_types);
				resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceExpander.shuffleMode = getCurrentShuffleMode();
				resourceExpander.repeatMode = getCurrentRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// When the manager is already busy, its broadcast will deliver the playlist; only the
			// flags and, while expanding, the refresh animation are set here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
														R.array.Audio625126_track_types,
														R.array.Audio625126_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio625126_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch colour.
		applyThemeColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			return dialog;
		case 3:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return pdialog;
		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Called when a menu item is selected in the options menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
		case R.id.goto_current_track :
			if (playlist != null && playlist.getCurrentItem() != null)
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saving the scroll position first lets refreshPlaylistView restore it once the
			// expanded list arrives.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all :
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off :
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single :
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.share :
			String nowPlayingText = "";
			String title;
			// With a loaded track the text is built from the service's now-playing text (skipped
			// when it is no_track) plus the item's shareable URL; otherwise from the playlist's
			// current item; and with neither, from the activity name.
			if (audioService != null && audioService.isTrackLoaded()) {
				boolean usePrefix = false;
				title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
						usePrefix = true;
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUrl()) {
					if (usePrefix) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(audioItem);
			}
			boolean noTitle = nowPlayingText.length() == 0;
			if (noTitle) {
				nowPlayingText = getString(R.string.listening_to,
				ActivityIdResolver.getActivityName(this, activityId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off :
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on :
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.stop :
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		default :
			handled = false;
			break;
		}
		if (handled) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The scroll position is saved on every pause, so it is current when the user returns.
		super.onPause();
		// Save list scroll position for next session
		saveScrollPosition();

		configRetained = false;
	}

	/** Copies the trackInfo fields into the views of the track info dialog (2), once it exists. */
	void updateTrackInfoViews() {
		// Each optional section hides its heading, divider and text together when the field is
		// empty.
		if (trackInfoView == null) return;
		TextView textView;
		View heading;
		View line;
		textView = trackInfoView.findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		}

		heading = trackInfoView.findViewById(R.id.artist_heading);
		line = trackInfoView.findViewById(R.id.artist_line);
		textView = trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		textView = trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		textView = trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		textView = trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (heading != null) heading.setVisibility(View.VISIBLE);
			if (line != null) line.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);
				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so it runs after the new text has been laid out.
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else {
			if (heading != null) heading.setVisibility(View.GONE);
			if (line != null) line.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
	}

	/** The track info dialog opens scrolled to its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** No track-info fetch is pending any more. */
	void clearPendingState() {
		metadataTask = null;
		pendingItem = null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			// A missing item, for example after the fetch already finished, closes the progress
			// dialog and says so. The removal is posted because the dialog is being prepared at
			// this moment.
			if (item == null) {
				if (handler != null) handler.post(new ToastErrorRunnable(this));
				return;
			}
			// A live stream URI other than lastBadHtml fetches station info; the recorded one
			// shows empty station info at once.
			if (item.type.isLiveStream()) {
				String mediaUri = item.uri;
				if (isNewBadHtml(mediaUri)) {
					pendingItem = item;
					GetInfoCallback callback = new GetInfoCallback() {
						@Override
						public void onStationInfoLoaded(StationInfo info) {
							TrackInfoListener listener = new TrackInfoListener(Audio625126.this, item);
							// A null result reports failure with -1, and the null is still passed
							// on to onResult.
							if (info == null) {
								listener.onFailure(item.uri, -1);
							}
							listener.onResult(info);
						}
					};
					StationInfoTask resolveTask = new StationInfoTask(callback);
					metadataTask = resolveTask;
					resolveTask.execute(mediaUri);
				}
				else {
					showTrackInfo(item, StationInfo.empty());
				}
				return;
			}
			pendingItem = item;
			MetadataListener callback = new MetadataListener() {
				@Override
				public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
					metadataTask = null;
					pendingItem = null;
					// Without a title tag the dialog shows the item's own title with the other tags.
					if (title == null || title.length() == 0) {
						final TrackInfo tags = new TrackInfo();
						tags.album = album;
						tags.artist = artist;
						tags.year = year;
						if (handler != null) handler.post(new Runnable() {
							@Override
							public final void run() {
								new DialogCallbackImpl(Audio625126.this, item).onTrackInfo(tags);
							}
						});
						return;
					}
					if (handler != null) handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					});
				}
			};
			// Assets are opened by file descriptor, relative to the playlist folder when one is
			// set; an asset that cannot be opened falls back to ShowTrackInfoRunnable.
			if (item.isAsset()) {
				AssetMetadataTask assetTask = new AssetMetadataTask(callback);
				metadataTask = assetTask;
				try {
					String filename = item.uri;
					String audioFolder = playlist != null ? playlist.folder : null;
					if (audioFolder != null && (!("".equals(audioFolder)))) {
						filename = audioFolder + "/" + filename;
					}
					AssetFileDescriptor assetInfo = getAssets().openFd(filename);
					assetTask.execute(assetInfo);
				} catch (IOException e) {
					e.printStackTrace();
					metadataTask = null;
					pendingItem = null;
					if (handler != null) handler.post(new ShowTrackInfoRunnable(this, item));
				}
				return;
			}
			LoadMetadataTask loadTask = new LoadMetadataTask(callback);
			metadataTask = loadTask;
			loadTask.execute(item.uri);
		}
	}

	// Dynamically update menu items
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleChoice = shuffleMenu.findItem((getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				 ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleChoice != null) shuffleChoice.setChecked(true);
			}
		}
		MenuItem rptItem = menu.findItem(R.id.repeat_mode);
		if (rptItem != null) {
			SubMenu rptMenu = rptItem.getSubMenu();
			if (rptMenu != null) {
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				int repeatOptionsItem = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK :
					repeatOptionsItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS :
					repeatOptionsItem = R.id.repeat_mode_all;
					break;
				default :
					break;
				}
				MenuItem rptChoice = rptMenu.findItem(repeatOptionsItem);
				if (rptChoice != null) rptChoice.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the pending action numbers; the track comes from
		// pendingRequestTrack. The pending state is cleared in every case, granted or not.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload: an EXPANDED status expands again, a SAVED status
		// reloads the file with a 24 hour maximum age.
		if (playlistExpandable) {
			AdLoader.refresh();
			LoadStatus status = Audio625126_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == LoadStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained across a configuration change.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent i = new Intent("com.mivorio.dev842139.app1072863.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// A false return from bindService leaves cacheBound false, so the next onStart tries
			// again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1072863.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1072863.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1072863.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1072863.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app1072863.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app1072863.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio625126_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int actual, int ideal) {
		if (actual != -1) {
			toolbarColor = actual;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(ideal);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// inner receiver class
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Check action
			String action = intent.getAction();
			if (!"com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev842139.app1072863.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// inner receiver class
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies playlist manager results. On LOADED and EXPANDED the new list replaces the
		 * activity's, keeps the current shuffle and repeat modes, is synced to the service and
		 * redrawn. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
		 * status stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Check action
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is swapped: the service is updated only if it has no
				// playlist or is playing the activity's previous one.
				boolean updateService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
							&& !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				// Preserve current repeat and shuffle modes
				Playlist.RepeatMode rptMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shflMode = getCurrentShuffleMode();
				Playlist pl = Audio625126_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					// Reapply repeat and shuffle modes to new play list
					playlist.repeatMode = rptMode;
					playlist.shuffleMode = shflMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Automatically save newly loaded playlist to keep file up to date
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
							&& !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				// Preserve current repeat and shuffle modes
				Playlist.RepeatMode rptMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shflMode = getCurrentShuffleMode();
				// Expanding the play list was done in a worker thread
				Playlist pl = Audio625126_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					// Reapply repeat and shuffle modes to new play list
					playlist.repeatMode = rptMode;
					playlist.shuffleMode = shflMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev842139.app1072863.Audio625126.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must name a LoadStatus constant. Only an expansion
					// error stops the refresh animation.
					LoadStatus status = LoadStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// inner receiver class
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// inner receiver class
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Updates the control bar from player broadcasts, ignoring all of them unless the service
		 * is playing this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Check action
			String action = intent.getAction();
			if (!isPlaylistActive()) return;

			if ("com.mivorio.dev842139.app1072863.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.STATE");
				// valueOf requires the STATE extra to be a State constant name; null or any other
				// string throws.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
				case Preparing :
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				// Stopped clears the title unless it already shows no_track.
				case Stopped :
					// Clear playback UI
					resetProgress();
					updatePlayPauseButtons(false);
					resetBlink();
					if (statusText != null && (!(statusText.equals(getString(R.string.no_track)))))
						 setTrackTitle("");
					break;
				case Playing :
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
					break;
				// Paused keeps the progress and blinks the time label.
				case Paused :
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the per-row playback state matches.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev842139.app1072863.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev842139.app1072863.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			}
			else if ("com.mivorio.dev842139.app1072863.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any other text clears the title unless
				// it currently shows no_track, in which case the new text is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && (!(statusText.equals(getString(R.string.no_track)))))
						 text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev842139.app1072863.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev842139.app1072863.broadcast.ERROR".equals(action)) {
				String errmsg = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.ERROR_MESSAGE");
				// An error message is shown in place of the title.
				if (errmsg != null) {
					setTrackTitle(errmsg);
				}
			}
		}
	}

	// Brings the cache state of the playlist's items in line with local files and playback
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground reads the playlist and both services through it from
		 * a worker thread.
		 */
		Audio625126 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// A local file counts as present only when ConnectivityChecker.isOnline is also
				// true, so offline a playable entry is marked unplayable and a DOWNLOADED entry is
				// reset to NONE.
				boolean connected = ConnectivityChecker.isOnline();
				boolean autoDownload = ConnectivityChecker.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isActiveItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item.
					AudioItem curItem = (isActiveItem) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String mediaUri = item.uri;
							boolean isActiveTrack = item.isSameAs(curItem);

							if (activity.cacheService.hasFile(mediaUri)) {
								CacheItem cItem = activity.cacheService.getItem(mediaUri);
								if (cItem.playable) {
									boolean haveLocalFile = connected && activity.isCachedFilePresent(cItem.fileName);
									if (!haveLocalFile) {
										// Local file is gone, item is no longer available offline
										activity.cacheService.setPlayable(mediaUri, false);
										changed = true;
									}
								}
								else if (cItem.status == CacheItem.Status.DOWNLOADED) {
									boolean haveLocalFile = connected && activity.isCachedFilePresent(cItem.fileName);
									if (haveLocalFile) {
										activity.cacheService.setPlayable(mediaUri, true);
									}
									else {
										// Cached local file has been deleted, file not found
										activity.cacheService.setStatus(mediaUri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cItem.status;
								// Queued items start downloading only when isDownloadAllowed is
								// true and the item is downloadable and not a live stream.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.Status.PLAYING
								|| status == CacheItem.Status.STREAMING)
								&& (!isActiveItem || !isActiveTrack)) {
									activity.cacheService.setStatus(mediaUri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							if (isActiveItem && isActiveTrack) {
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									newStatus = (activity.audioService.isStreaming()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
								}
								else if (activity.audioService.isPaused()) {
									newStatus = CacheItem.Status.PAUSED;
								}
								else {
									// A stopped or idle active track keeps its status and is not
									// marked changed.
									continue;
								}
								activity.cacheService.setStatus(mediaUri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String mediaUri = item.uri;
							if (activity.cacheService.hasFile(mediaUri)) {
								CacheItem cItem = activity.cacheService.getItem(mediaUri);
								if (cItem.playable) {
									if (connected && activity.isCachedFilePresent(cItem.fileName)) {
										continue;
									}
									// Local file is gone, item is no longer available offline
									activity.cacheService.setPlayable(mediaUri, false);
								}
								else {
									if (cItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (connected && activity.isCachedFilePresent(cItem.fileName)) {
										activity.cacheService.setPlayable(mediaUri, true);
									}
									else {
										// Cached local file has been deleted, file not found
										activity.cacheService.setStatus(mediaUri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
			// Cancellation is checked via isCancelled() in the background loop
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The raw AsyncTask returns an Object, so the Boolean from doInBackground is cast
			// back; the rows redraw only if something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}

/*
 * Shows a list of audio tracks, binds to a playback service and an audio cache service, and keeps
 * a seek bar, time labels, play and pause buttons and the list rows in step with what is playing.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * each of them. The playlist is either built directly from resource arrays in onCreate or arrives
 * from the playlist manager service through PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts; it is
 * then merged into the audio service and given to the adapter. Once the cache service connects, a
 * background task checks every track's cache entry against the files on disk and against the
 * playback state. Context menu and options items lead to setting tones behind two permission
 * checks, sharing, downloads, a track-info dialog, and play, pause or stop intents sent to the
 * service.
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
 * The activity passes itself three times to the PlaylistAdapter constructor in refreshAdapter, so
 * row taps arrive in onTrackSelected and row context menus in onCreateTrackContextMenu.
 */
public class Audio625123 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.OnTrackSelectedListener,
            PlaylistAdapter.OnTrackMenuListener {
    /**
     * Keys in the activity's own preferences, written by saveScrollPosition: the first fully
     * visible row, the player state name and the current track index. STATUS_TEXT_KEY is stored in
     * the instance-state bundle instead.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static boolean analyticsEnabled = true;

    private static MivorioActivity.ParentResolver parentResolver =
            new MivorioActivity.ParentResolver();

    /**
     * Managed dialog ids, passed to showDialog and removeDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The bundle holds the
     * string values, not the constant names, so changing a value stops earlier saved state from
     * being found.
     */
    private static final String PARAM_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PARAM_PENDING_ITEM = "GettingTrackInfo";
    private static final String PARAM_LAST_BAD_HTML = "LastBad7Html";
    private static final String PARAM_START_PROGRESS_WHEN_ACTION_BAR_READY = "StartProgressWhenActionReady";
    private static final String PARAM_HAVE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PARAM_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PARAM_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PARAM_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PARAM_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PARAM_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PARAM_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PARAM_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PARAM_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Request codes double as tone selectors: 1 sets a ringtone, 2 a notification sound, and 2 + 1
     * = 3 an alarm sound. The same codes go through pendingRequestCode, the permission request and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 1;
    private static final int REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION = 2;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. At 50 it
     * cannot clash with the storage codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, well inside int range. It is passed as the largest
     * accepted age of a saved playlist.
     */
    private static final int ONE_DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;

    // Checks the cached files against the playlist
    private CacheSyncTask syncTask;

    // Getting track metadata info
    InfoLoader currentTask;

    // Set while the activity is retained for a configuration change
    private boolean retainingConfig;

    /**
     * audioServiceBinding is set in onStart before bindService, so a second onStart cannot bind
     * again before the connection arrives. audioServiceBound turns true in onServiceConnected.
     * onStop clears both and unbinds if either is set.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resources need the playlist manager to build the list. It selects the
     * load path in onCreate, saving in onStop and reloading in onRestart, and is kept in the
     * instance-state bundle.
     */
    private boolean playlistExpandable;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    // The track to play once we have a playlist
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Flags that decide which entries onCreateTrackContextMenu adds and whether the share action
     * stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean showShareAction = true;

    /**
     * Request code and track index kept across the permission dialog and the round trip to the
     * system settings screen; -1 means nothing is pending. Each result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermission = -1;

    /**
     * The list shown by the adapter. It can be swapped for the service's own instance when the two
     * match (serviceConnection) or for the one the playlist manager loaded
     * (PlaylistManagerReceiver).
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheInterface cacheInterface;

    /**
     * Background pass that brings each track's cache entry up to date with the files on disk and,
     * when the audio service is bound, with what is playing. It reads the activity's fields
     * through the activity reference set before execute, and returns whether any entry changed so
     * the rows are redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio625123 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set by any setPlayable or setStatus call below and returned, so onPostExecute
            // redraws the list only when something changed.
            boolean dataSetChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both checks are read once per run. When offline, a playable entry counts as
                // missing even if its file exists.
                boolean cacheEnabled = ConnectivityChecker.isOnline();
                boolean downloadEnabled = ConnectivityChecker.isDownloadAllowed();
                // With the service bound, the loop also corrects playing statuses; the else branch
                // below only does the file checks.
                if (activity.audioService != null) {
                    // When the service is playing another list, currentItem becomes
                    // AudioItem.empty() and every row is handled as not active.
                    boolean playlistIsLoaded = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsLoaded
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so the cancel in onStop ends the
                    // work early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioPath = item.uri;
                        boolean itemIsActive = item.isSameAs(currentItem);
                        // Only tracks the cache service knows about are checked. A playable entry
                        // whose file is gone, or any playable entry while offline, is marked
                        // unplayable. A finished download that is not yet playable becomes
                        // playable if online and the file exists; otherwise its status falls back
                        // to NONE. Example: DOWNLOADED, not playable, online, file present gives
                        // setPlayable(true).
                        if (activity.cacheService.hasFile(audioPath)) {
                            CacheItem cacheInfo = activity.cacheService.getItem(audioPath);
                            if (cacheInfo.playable) {
                                // A cached item must still have its file.
                                if (!cacheEnabled
                                        || !activity.isFileCached(cacheInfo.fileName)) {
                                    activity.cacheService.setPlayable(audioPath, false);
                                    dataSetChanged = true;
                                }
                            } else if (cacheInfo.status == CacheItem.Status.DOWNLOADED) {
                                boolean exists = cacheEnabled && activity.isFileCached(
                                        cacheInfo.fileName);
                                if (exists) {
                                    activity.cacheService.setPlayable(audioPath, true);
                                } else {
                                    activity.cacheService.setStatus(audioPath, CacheItem.Status.NONE);
                                }
                                dataSetChanged = true;
                            }
                            // A queued download is asked for again only while downloads are
                            // allowed, and only for a downloadable item that is not a live stream.
                            // A PLAYING or STREAMING status on any row other than the active one
                            // of the loaded list is reset to STOPPED.
                            CacheItem.Status cacheState = cacheInfo.status;
                            if (downloadEnabled && cacheState == CacheItem.Status.QUEUED) {
                                // Re-queue downloads that are still wanted.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.Status.PLAYING
                                    || cacheState == CacheItem.Status.STREAMING) {
                                if (!playlistIsLoaded || !itemIsActive) {
                                    // Only the active item can be playing.
                                    activity.cacheService.setStatus(audioPath, CacheItem.Status.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                        // Only the service's current item in the loaded list goes on to the status
                        // update below.
                        if (!playlistIsLoaded || !itemIsActive) {
                            continue;
                        }
                        CacheItem.Status status;
                        // Maps the service state onto the row: playing and streaming gives
                        // STREAMING, playing otherwise gives PLAYING, paused gives PAUSED. In any
                        // other state the row's status is left as it is and nothing is marked
                        // changed.
                        if (activity.audioService.isPlaying()) {
                            status = activity.audioService.isStreaming()
                                    ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                        } else if (activity.audioService.isPaused()) {
                            status = CacheItem.Status.PAUSED;
                        } else {
                            continue;
                        }
                        activity.cacheService.setStatus(audioPath, status);
                        dataSetChanged = true;
                    }
                } else {
                    // Without a bound service, only the file checks from the branch above run;
                    // playing statuses are not touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioPath = item.uri;
                        if (activity.cacheService.hasFile(audioPath)) {
                            CacheItem cacheInfo = activity.cacheService.getItem(audioPath);
                            if (cacheInfo.playable) {
                                // A cached item must still have its file.
                                if (!cacheEnabled
                                        || !activity.isFileCached(cacheInfo.fileName)) {
                                    activity.cacheService.setPlayable(audioPath, false);
                                    dataSetChanged = true;
                                }
                            } else if (cacheInfo.status == CacheItem.Status.DOWNLOADED) {
                                boolean exists = cacheEnabled && activity.isFileCached(
                                        cacheInfo.fileName);
                                if (exists) {
                                    activity.cacheService.setPlayable(audioPath, true);
                                } else {
                                    activity.cacheService.setStatus(audioPath, CacheItem.Status.NONE);
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            return dataSetChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean notify) {
            // A cancelled task leaves the list alone, and so does a run with no changes or no
            // recycler view.
            if (!isCancelled() && notify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binding to the cache service, started in onStart and undone in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalServiceBinder binder = (LocalServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // The cache file is named first, then the entries stored under this screen's file name
            // are loaded and merged; the sync task runs only after both calls.
            cacheService.setCurrentFile(
                    "audio_cache.dat");
            cacheService.loadAndMerge(
                    "Audio625123_cache.dat");
            // A new sync task starts on every connection. doInBackground does nothing while
            // cacheService is null, so it cannot usefully run before this point.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio625123.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInterface = null;
        }
    };

    // Listens to Service operations
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalServiceBinder binder = (LocalServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            // Controls are redrawn at once, even when no playlist exists yet.
            audioServiceBound = true;
            // Get current status
            updatePlaybackViews();
            // If we have a paused service, set blinking
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                // A paused service playing this list makes the time label blink, as the Paused
                // broadcast does.
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // The playlist hand-over and auto-play below need both a playlist and the service;
            // without a playlist, PlaylistManagerReceiver and refreshAdapter do this work later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it matches ours.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The activity and the adapter then share the service's instance, so its
                        // current index and order are what the rows show.
                        playlist = servicePlaylist;
                        // Every hand-over to the service in this class resets resumePosition, and
                        // most also turn auto-play off.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service doesn't have a
                    // playlist, give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // If we are supposed to start playing a track, do it
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both icons reflect getShuffleMode and getRepeatMode, which read the stored
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its reference here; isPlayingCurrentPlaylist and the other checks
            // still see it until onDestroy clears it.
            audioServiceBound = false;
        }
    };

    /**
     * View references found lazily by the setters below. onStop clears trackTitleView and seekBar
     * so they are looked up again later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It is null until onCreateOptionsMenu runs, or when
     * the refresh action is removed.
     */
    private MenuItem refreshItem;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The track whose info is being fetched. onSaveInstanceState keeps it, and onPrepareDialog
     * starts the fetch for it.
     */
    AudioItem pendingItem;

    /**
     * volatile so a write from the stream-info callback is seen by later reads in isNewHtml,
     * whatever thread makes them.
     */
    volatile String lastBadHtml;

    /**
     * Set when the refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu then calls showRefreshItem again. Kept in the instance-state bundle.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set in onCreate when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to setTrackTitle. It is saved in the bundle and compared against the
     * no_track string to tell a placeholder from real text.
     */
    private String statusText;

    /**
     * Visibility the next blink tick applies to the current-time label.
     */
    private boolean timeBlinkOn = false;

    /**
     * Each tick flips the time view between visible and invisible. stopTimeBlink ends it visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeBlinkOn
                                ? View.VISIBLE : View.INVISIBLE);
                        // Flipped after each apply, so the label alternates visible and invisible
                        // on every tick.
                        timeBlinkOn = ! timeBlinkOn;
                    }
                }
            });

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     * Dialog work from task callbacks goes through it.
     */
    private final Handler handler = new Handler();

    /*
     ** Activity lifecycle
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code to a tone type and sets the tone only if the first permission was
        // granted. An empty result array, as when the request is interrupted, sets nothing. Any
        // other code goes to the superclass.
        switch (requestCode) {
        case REQUEST_STORAGE_PERMISSIONS:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermission,
                        RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermission,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        // Code 3 has no constant of its own; it is REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION + 1
        // and means alarm sound here and everywhere else.
        case REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION + 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermission,
                        RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending values are cleared for every code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingPermission = -1;
    }

    /**
     * Stores the request code and track index before anything else, because the permission result
     * comes back later. Without storage permission it shows the rationale dialog or asks at once;
     * with it, the tone is set immediately and the pending values are cleared.
     */
    private void checkPermissionAndSetTone(
            final int requestCode,
            final int permissionIndex) {
        pendingRequestCode = requestCode;
        pendingPermission = permissionIndex;
        if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode still holds the requestCode stored above,
                                    // unless a cancel cleared it.
                                    ActivityCompat.requestPermissions(Audio625123.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                // The negative button shares this listener, so any button other
                                // than OK drops the pending request.
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermission = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermission = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already held: the tone type follows from the same code mapping used in
            // onRequestPermissionsResult.
            switch (requestCode) {
            case REQUEST_STORAGE_PERMISSIONS:
                setAsRingtone(pendingPermission, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION:
                setAsRingtone(pendingPermission, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION + 1:
                setAsRingtone(pendingPermission, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingPermission = -1;
        }
    }

    /**
     * Before API 23 there is no per-app write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    /**
     * Sends the user to the system write-settings page for this package. onActivityResult picks up
     * the result under code 50 and, if writing is allowed, resumes with checkPermissionAndSetTone
     * using the stored values.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int permissionIndex) {
        pendingRequestCode = requestCode;
        pendingPermission = permissionIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(
                        final DialogInterface dialog,
                        final int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's package so the settings page opens on
                        // its entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1072863"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermission = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermission = -1;
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625123_activity_title);
    }

    /**
     * Lowercases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return (("Audio").toLowerCase()) + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings page: if writing is still not allowed the pending request
        // is dropped; otherwise the storage-permission step runs next with the same code and
        // index.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingPermission = -1;
            } else {
                if (pendingRequestCode != -1 && pendingPermission != -1) {
                    checkPermissionAndSetTone(pendingRequestCode, pendingPermission);
                }
            }
        }
        // The superclass sees every result, this code included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentResolver about reachability with the "material" argument.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
            getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Fills the track-info fields that updateTrackInfoViews shows. With station info, the title
     * becomes the item title, two line separators and the song title; the station text lists
     * status, listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so
     * those sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final StationInfo result) {
        String trackInfo = "";
        // Compared by reference to StationInfo.empty(), as the stream callback in onPrepareDialog
        // does.
        if (result != null && result != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // title string
            String title = result.getSongTitle();
            if (title.length() > 0) {
                // Example: item title "Morning Show" and song title "Track A" give "Morning Show",
                // a blank line, then "Track A". An empty song title leaves just the item title.
                title = item.title + lineSeparator + lineSeparator + title;
            } else {
                title = item.title;
            }
            trackInfoTitle = title;
            // shoutcast string
            int status = result.status;
            String shoutcast = getString(
                    status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);

            // current listeners
            shoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);

            // peak listeners
            shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
                    result.peakListeners);

            // max listeners
            shoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
                    result.maxListeners);

            // bitrate
            shoutcast += lineSeparator + getString(
                    R.string.metadata_bitrate, result.bitrate);
            trackInfo = shoutcast;
        } else {
            // Without usable station info, only the item's title and description are shown.
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the item on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StationInfo result) {
        // Clears the fetch state on the calling thread at once; the dialog swap is posted to the
        // UI thread.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the fields are filled and the info
                    // dialog shown. The scroll position is reset so the dialog opens at the top.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /*
     ** Button handling
     */

    private void showRefreshItem() {
        // If the menu item does not exist yet, startProgressPending is set so onCreateOptionsMenu
        // expands it when the menu is built.
        boolean canShowMenu = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            canShowMenu = true;
        }
        startProgressPending = ! canShowMenu;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears any pending request so a later menu build does not start progress.
        startProgressPending = false;
    }

    /**
     * Asks the playlist manager service to load the saved list no older than maxAgeMillis. The
     * answer comes back as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which in turn
     * calls expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.action.LOAD",
                null, this,
                Audio625123_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME",
                "Audio625123_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Builds a playlist with this screen's name, id and current modes, hands it to the manager
        // through its static setter before the service starts, and passes the ids of the four
        // resource arrays. The result arrives as PLAYLIST_EXPANDED or ERROR, and both hide the
        // refresh progress started below.
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio625123_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio625123/playlist_1";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the class name, the same as for the list built from resources in onCreate.
        expander.id = getClass().getName();
        Audio625123_PlaylistManager.setCurrentPlaylist(
        expander.build());
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625123_track_files);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625123_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625123_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625123_track_types);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME",
                "Audio625123_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Hands the current list to the manager through the static setter, then starts the SAVE action
     * for this screen's file. setCurrentPlaylist runs before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.action.SAVE",
                null,
                this,
                Audio625123_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME",
                "Audio625123_playlist.json");
        Audio625123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * row. Auto-play runs only when both playlist and service exist; otherwise autoPlayTrack stays
     * set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (null == recyclerView) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio625123));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.
                getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Start the pending auto-play track, if any.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isServicePlaylist = playlist.isSameAs(
                    audioService.getPlaylist());
            // Plays only if the service is stopped, or paused on a different list. Example: the
            // service is paused on this same list, so autoPlayTrack is cleared without playing and
            // the paused track is not replaced.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isServicePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean isServicePlaylist = playlist.isSameAs(
                    audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isServicePlaylist)) {
                playTrack(0);
            }
        }
        // Reached from both branches, so a pending auto-play is used up whether or not a track
        // started.
        autoPlayPending = false;
    }

    private void restoreScrollPosition() {
        // Scrolls to the row saved by saveScrollPosition, or row 0 if nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int n = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(n);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, along with
     * the player state and current index. commit writes synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, listIndex);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.
                            name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // Any pending item
            outState.putParcelable(PARAM_PENDING_ITEM, pendingItem);
        }
        // The last bad HTML string
        outState.putString(PARAM_LAST_BAD_HTML, lastBadHtml);
        // Track info is showing, set to false when dialog is closed
        outState.putBoolean(PARAM_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // nothing is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PARAM_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PARAM_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PARAM_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PARAM_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PARAM_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PARAM_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PARAM_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PARAM_START_PROGRESS_WHEN_ACTION_BAR_READY,
                startProgressPending);
        // The refresh action
        outState.putBoolean(PARAM_HAVE_REFRESH_ACTION, needRefreshAction);
        // Whether the list is expandable from a resource
        outState.putBoolean(PARAM_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The status text
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from getPreferences used for
     * the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1072863.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored and returns null only when the preferences object is
     * null. valueOf throws on a stored name that RepeatMode does not have.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.
                        RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL under the
     * "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.
                        ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The fallbacks below run only when loadRepeatMode returned null: the playlist's mode first,
     * then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                // Use mode from playlist
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Use mode from audio service
                mode = audioService.getRepeatMode();
            } else {
                // We have nothing to use; default to off
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                // Use mode from playlist
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Use mode from audio service
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL sets the shuffle drawable and the plain icon color. SHUFFLE keeps the current
     * drawable and takes the accent color. Any other mode returns early after setting its own
     * drawable and tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (shuffle) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = iconColor;
                break;
            case SHUFFLE:
                tint = accentColor;
                break;
            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, with the icon color for OFF and the accent color for ALL_TRACKS, applied by the
     * setColorFilter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tint;
            switch (repeat) {
            case OFF:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = iconColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = accentColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                tint = accentColor;
                break;
            default:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(iconColor,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both lists, shuffles and redraws the local one, and stores the mode under
     * "PLAYLIST_MODE". The service's list is shuffled only if its order differs from the local
     * one, so when both are the same instance it is not shuffled a second time. Choosing
     * SEQUENTIAL changes only the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows follow the new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = audioService != null
            ? audioService.getPlaylist() : null;
        // The service playlist gets the same setting.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so only the shuffle button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so each message updates the same toast.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the icon and stores it under
     * "REPEAT_MODE"; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs ours. Seek updates, the service's
     * prev and next, and the receiver's broadcast handling all depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playlistIsActive = false;
        if (audioService != null && playlist != null
                && playlist.isSameAs(
                audioService.getPlaylist())) {
            playlistIsActive = true;
        }
        return playlistIsActive;
    }

    private void updatePlayPauseButtons(final boolean doUpdate) {
        // Pause is shown only if the caller asks and this list is the one playing. Exactly one of
        // the two buttons is visible after each call.
        final boolean showPause = doUpdate && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isFileCached(String fileName) {
        // A missing service or a null or empty name gives false without touching the disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view cannot be found, so the title can still be
        // saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Ends the blink with the label visible, whatever phase the blinker was in.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws every playback control from the service. If nothing of this list is playing, the
     * controls are reset to zero and the placeholder title, and the rows redrawn. Otherwise it
     * reads duration and position, starts the one-second updater while playing, and installs a
     * fresh seek listener on each call.
     */
    private void updatePlaybackViews() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            // Nothing of ours is playing; reset the controls.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // Enable, to properly handle paused/stopped state
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            // The service's text replaces the title only when no title is set or the placeholder
            // is showing, so an error message set by the ERROR broadcast stays.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getCurrentPosition();
            // Could be in error state so display current position
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // Could be in error state so display duration in case we recover
            int dur = audioService.getDuration();
            if (dur != -1) {
                setTotalTime(TimeFormat.format(dur));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Starts the updater loop, which reschedules itself every second while the service
                // keeps playing.
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(
                        SeekBar seekBar,
                        int progress,
                        boolean fromTouch) {
                    // Only user drags act. They seek the service only while this list plays, but
                    // the time label follows the thumb in every case.
                    if (fromTouch && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(
                        SeekBar seekBar) {
                    // Always do nothing
                }

                @Override
                public void onStopTrackingTouch(
                        SeekBar seekBar) {
                     // Always do nothing
                }

            });
        // After a reset above this is skipped; here pause shows only while the service is playing.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /*
     * ContextMenu handling
     */

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Add in menu item to see track info for the stream
            // selected by the context menu.
            menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Add menu item to use the selected audio stream as a
        // ringtone, if the device supports it.
        if (ringtoneEnabled && isCellularAvailable()) {
            menu.add(1, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        // Add menu item to use the selected audio stream as a
        // notification sound.
        if (notificationSoundEnabled) {
            menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        // Add menu item to use the selected audio stream as an
        // alarm.
        if (alarmSoundEnabled) {
            menu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        // Add menu item to share the selected audio stream.
        if (shareEnabled) {
            menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }
        // addTrackActions gets the cache entry when the cache service is bound, and a playback
        // state only for the current row of the list the service is playing.
        if (item != null) {
            PlaylistAdapter.addTrackActions(menu, position, item,
                    (cacheService != null) ? cacheService.getItem(item.uri) : null,
                    (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) ? audioService.getState() : null);
        }
    }

    /**
     * Group ids: 1 to 3 set a tone, 4 shares, 6 shows track info, 11 downloads then plays, 12
     * downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress,
     * 19 deletes. onCreateTrackContextMenu adds 1, 2, 3, 4 and 6, and those of 11 to 19 that
     * apply to the track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes back as the item id; -1 means the item did not come from this
        // screen's track menu.
        final int position = item.getItemId();
        if (position == -1) {
            // Not selected via a context menu
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // Groups 1 to 3 set a ringtone, notification or alarm. Without write-settings access the
        // system settings page comes first; checkPermissionAndSetTone then handles storage
        // permission and sets the tone.
        case 1:
            if (ringtoneEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSIONS, position);
                } else {
                    checkPermissionAndSetTone(REQUEST_STORAGE_PERMISSIONS, position);
                }
            }
            break;
        case 2:
            if (notificationSoundEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION, position);
                } else {
                    checkPermissionAndSetTone(REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION, position);
                }
            }
            break;
        case 3:
            if (alarmSoundEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(
                            REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION + 1, position);
                } else {
                    checkPermissionAndSetTone(REQUEST_STORAGE_PERMISSIONS_AND_SET_ACTION + 1, position);
                }
            }
            break;
        case 4:
            // Shares text built from the selected row. A missing playlist or row shows an error
            // toast and nothing is shared.
            Intent shareIntent = null;
            if (shareEnabled) {
                if (playlist != null) {
                    // Get the currently selected track
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            // Fall back to the default text.
                            nowPlayingText = getString(R.string.listening_to,
                                    ActivityIdResolver.getActivityName(Audio625123.this, activityId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(Audio625123.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio625123.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Plays the track once its download finishes. The play intent carries the row index,
        // playlist id, manager action prefix, title and a PendingIntent that reloads the playlist
        // first. It is wrapped as a PendingIntent and handed to the cache service, directly if
        // bound or through a DOWNLOAD intent otherwise.
        case 11:
            // Download the track, autostart play when complete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator: this one for
                    // the play intent, another for the nested load intent.
                    int notificationId = IdGenerator.nextId();
                    Playlist usePlaylist = playlist;
                    String trackTitle = audioItem.title;
                    Intent trackIntent = new Intent(
                        "com.mivorio.dev842139.app1072863.audio.action.PLAY",
                        null, Audio625123.this, AudioService.class);
                    // The index in the list to play
                    trackIntent.putExtra(
                        "com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", position);
                    trackIntent.putExtra(
                        "com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
                    // The playlist Id
                    if (usePlaylist != null) {
                        trackIntent.putExtra(
                            "com.mivorio.dev842139.app1072863.extra.PLAYLIST_ID", usePlaylist.id);
                    }
                    trackIntent.putExtra(
                            "com.mivorio.dev842139.app1072863.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio625123_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        trackIntent.putExtra(
                                "com.mivorio.dev842139.app1072863.extra.TITLE", trackTitle);
                    }
                    // Reloads the playlist before playing
                    Intent loadIntent = Audio625123_PlaylistManager.createLoadIntent(Audio625123.this,
                            "Audio625123_playlist.json");
                    trackIntent.putExtra(
                            "com.mivorio.dev842139.app1072863.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio625123.this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(
                        Audio625123.this,
                        notificationId,
                        trackIntent,
                        0);
                    if (playIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true,
                                playIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev842139.app1072863.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            // The url to download
                            cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Audio625123.this,
                            R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // Download the track
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // Download only. The bound service is called directly; otherwise a DOWNLOAD
                    // intent with AUTOPLAY false starts the cache service.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev842139.app1072863.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        // The url to download
                        cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI",
                                audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY",
                                false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        case 13:
            // Stop any download
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            // Play a track
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause a track, if it is the active one
            if (audioService != null && playlist != null) {
                boolean selectionIsCurrent = false;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    selectionIsCurrent = playlist.isCurrentIndex(
                            position);
                }
                if (selectionIsCurrent) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, Audio625123.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        case 17:
            // Stop a track, if it is the active one
            if (audioService != null && playlist != null) {
                boolean selectionIsCurrent = false;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    selectionIsCurrent = playlist.isCurrentIndex(
                            position);
                }
                if (selectionIsCurrent) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    // Stop it
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, Audio625123.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        case 18:
            // Reset progress for a track
            if (audioService != null && playlist != null) {
                boolean doChange = false;
                boolean selectionIsCurrent = false;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    selectionIsCurrent = playlist.isCurrentIndex(
                            position);
                }
                if (selectionIsCurrent) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(
                                playlist.getUri(position), 0);
                    }
                    doChange = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(
                            playlist.getUri(position), 0);
                    doChange = true;
                }
                if (doChange) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // Delete a downloaded track
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev842139.app1072863.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(
                                "com.mivorio.dev842139.app1072863.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        case 6:
            // Show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            break;
        default:
            // Unknown context menu
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:
            final LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(
                R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
                                @Override
                                public final void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    // Both OK and cancel clear the flag, so onSaveInstanceState
                                    // stops saving the dialog as open.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(final DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
            break;

        case GETTING_TRACK_INFO_DIALOG:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the dialog cancels the running task.
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // With no task running, the cancel leaves the fetch state and the dialog as
                    // they are.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /** Copies the trackInfo fields into the views of the track info dialog, once it exists. */
    void updateTrackInfoViews() {
        // Nothing is done before the dialog view exists.
        if (trackInfoView == null) {
            return;
        }
        TextView title = trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
            // A missing or empty title shows the track_has_no_title text instead.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                title.setText(trackInfoTitle);
            } else {
                title.setText(getString(R.string.track_has_no_title));
            }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView text = trackInfoView.findViewById(R.id.artist_text);
        // Each optional section (artist, album, year, station, description) shows its heading,
        // rule and text only when its field is non-empty, and hides all three otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                // Only the description section restores the saved scroll offset. The scroll is
                // posted so it runs after the new text has been laid out.
                final ScrollView scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /** The track info dialog opens scrolled to its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** No track-info fetch is pending any more. */
    void clearPendingState() {
        currentTask = null;
        pendingItem = null;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is refreshed only while showingTrackInfo is set.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo) {
            updateTrackInfoViews();
            return;
        }

        if (id != GETTING_TRACK_INFO_DIALOG) {
            return;
        }
        if (pendingItem != null) {
            final AudioItem item = pendingItem;
            if (item.type.isLiveStream()) {
                // A stream whose URI equals lastBadHtml is not fetched again; the dialog shows the
                // item's own title and description instead.
                if (isNewHtml(item.uri)) {
                    pendingItem = item;
                    GetInfoCallback streamCallback = new GetInfoCallback() {
                        @Override
                        public final void onStationInfoLoaded(StationInfo result) {
                            // Remember streams whose info could not be decoded
                            Dispatcher.Listener listener = new Audio625123_TrackInfoListener(Audio625123.this, item);
                            // lastBadHtml is cleared before the listener gets the result. An empty
                            // result is also reported as a failure with code -3 first, and the
                            // listener still receives the result afterwards.
                            lastBadHtml = null;
                            if (result == StationInfo.empty()) {
                                listener.onFailure(item.uri, -3);
                            }
                            listener.onResult(result);
                        }
                    };
                    StationInfoTask task = new StationInfoTask(streamCallback);
                    // currentTask is kept so that cancelling the progress dialog or onDestroy can
                    // stop the task.
                    currentTask = task;
                    task.execute(item.uri);
                    return;
                }
                showTrackInfo(item, StationInfo.empty());
                return;
            }
            pendingItem = item;
            GetInfoCallback callback = new GetInfoCallback() {
                @Override
                public final void onStationInfoLoaded(final StationInfo result) {
                    // Without a title tag the dialog shows the item's own info.
                    if (result == StationInfo.empty()) {
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    new Audio625123_DialogCallbackImpl(Audio625123.this, item).onTrackInfo(null);
                                }
                            });
                        }
                        return;
                    }
                    showTrackInfo(item, result);
                }
            };
            if (item.isAsset()) {
                AssetMetadataTask task =
                    new AssetMetadataTask(callback);
                currentTask = task;
                try {
                    String fileName = item.uri;
                    // Asset paths are prefixed with the playlist folder when it has one. Example:
                    // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder)) {
                        fileName = folder + "/" + fileName;
                    }
                    // openFd throws IOException when the asset cannot be opened as a file
                    // descriptor, which the catch below handles.
                    task.execute(getAssets().openFd(fileName));
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the task and item are dropped, and the item's own info replaces the
                    // progress dialog after this call returns, since it is posted.
                    currentTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio625123_ShowTrackInfoRunnable(this, item));
                    }
                }
                return;
            }
            LoadMetadataTask task = new LoadMetadataTask(callback);
            currentTask = task;
            task.execute(item.uri);
        } else if (handler != null) {
            // Showing the progress dialog without a pending item posts an error toast runnable.
            handler.post(new Audio625123_ToastErrorRunnable(this));
        }
    }

    private boolean isNewHtml(final String url) {
        // A null URL counts as already seen, so isNewHtml returns false for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds string describing what is playing.
     *
     * @param item the track
     * @return the share text
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", no album, artist "Band", station "FM" gives "Song (Band, FM)",
        // with the URI appended after a space if the item has a shareable URL. With no title, the
        // URI alone is used. The result is always formatted through listening_to.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Title (Album, Artist, Station) with the parts
                // that are present
                String album = item.album;
                String artist = item.artist;
                String station = item.station;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveStation = station != null && station.length() > 0;
                if (haveAlbum || haveArtist || haveStation) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveStation) {
                            title += ", " + station;
                        }
                    } else if (haveArtist) { // Only Artist Exists
                        title += artist;
                        if (haveStation) {
                            title += ", " + station;
                        }
                    } else if (haveStation) {
                        title += station;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                // Without a track title, use the stream url.
                String mediaUrl = item.uri;
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private static boolean isExternalStorageMounted() {
        // The external storage state must be exactly MEDIA_MOUNTED; a read-only mount counts as
        // not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runs the checks in order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for the ringtone type. Each failure shows its own toast and returns.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the tone type.
     */
    private void setAsRingtone(int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
          if (playlist != null) {
            AudioItem item =
                playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {

              if (item.type.isLiveStream()) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                      getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
              }
              if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
              }

              Intent intent = new Intent(this, SetRingtoneService.class);

              intent.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);

              startService(intent);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Returns a short name of the ringtone type.
     *
     * @param type the ringtone type
     * @return the name
     */
    private String getRingtoneTypeName(final int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException. All the callers here pass one of the three.
        int id = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          id = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          id = R.string.notification_sound;
          break;
        case RingtoneManager.TYPE_ALARM:
          id = R.string.alarm_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private boolean isCellularAvailable() {
      // A missing TelephonyManager counts as available; only a reported PHONE_TYPE_NONE returns
      // false.
      TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

      return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /*
     ** Player Service Interaction
     */

    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        // Here pos is -1, and ProgressBar clamps progress into its range, so the
                        // bar shows its minimum.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev842139.app1072863.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether the bind started, so cacheBound can be true before
            // onServiceConnected has set cacheService.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev842139.app1072863.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev842139.app1072863.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev842139.app1072863.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev842139.app1072863.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev842139.app1072863.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registration uses broadcastManager, so onCreate must have set it before the first
            // onStart.
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Get current status
        updatePlaybackViews();
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces the local one,
     * gets the stored modes, is merged into the service and shown. A load that found no usable
     * saved list triggers expansion. An expansion error only hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service gets the new list unless it is unbound or already has a different
                // list. With && binding tighter than ||, a service with no playlist counts as a
                // match. Example: service plays another screen's list, so replacePlaylist is false
                // and that playback is left alone.
                boolean replacePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    // Keep the service's own playlist.
                    replacePlaylist = false;
                }
                // Modes are read before the swap so that their fallbacks come from the old list;
                // the stored preferences win in any case.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625123_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again here. After expansion the manager saves on its
                    // own because SAVE_AFTER_EXPANDING was set.
                    savePlaylist();
                    if (replacePlaylist) {
                        // replacePlaylist being true implies audioService is non-null, per the
                        // check above.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackViews();
                    // If we have a paused service, set
                    // blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the list is rebuilt from the resources and
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean replacePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    // Keep the service's own playlist.
                    replacePlaylist = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio625123_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev842139.app1072863.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status string LoadStatus does not have.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands mergePlaylist to the service, keeping its place. If the service's list is not sameAs
     * the local one, it must be isSameAs the new one, otherwise the service is left untouched. The
     * current track is then the service's index if it still points at its current item, otherwise
     * that item's position in the new list, found by item or by URI. Example: service plays URI X
     * at index 2 and the new list has X at 5, so index 5 becomes current.
     */
    private void mergePlaylist(final Playlist mergePlaylist) {
        if (audioService == null || mergePlaylist == null) {
            return;
        }
        Playlist playlistForService = audioService.getPlaylist();
        if (playlistForService != null) {
            Playlist.prepareComparison();
            if (!playlistForService.sameAs(playlist)) {
                if (!playlistForService.isSameAs(mergePlaylist)) {
                    return;
                }
                // Find the service's current item in the new playlist.
                int currentTrack = playlistForService.getCurrentIndex();
                if (currentTrack == -1
                        || !AudioItem.areSame(playlistForService.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = mergePlaylist.indexOf(currentItem);
                        if (currentTrack == -1) {
                            // Try matching by url.
                            currentTrack = mergePlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        // With no current item, no index is carried over.
                        currentTrack = -1;
                    }
                }
                if (mergePlaylist.isValidIndex(currentTrack)) {
                    mergePlaylist.setCurrentIndex(currentTrack);
                }
            }
            // The service's state is copied even when the lists matched and no index search ran.
            mergePlaylist.playerState = audioService.getState();
        }
        // A service with no playlist skips all the checks and simply receives the new one.
        audioService.setPlaylist(mergePlaylist);
        audioService.resumePosition = 0;
    }

    // Receiver for broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app1072863.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver for broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing for now
        }
    }

    // Receiver for broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app1072863.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev842139.app1072863.extra.STATE");
                // valueOf throws if the STATE extra is missing or names no state.
                AudioService.State playerState =
                    AudioService.State.valueOf(stateString);
                switch (playerState) {
                // Preparing shows the new title and the pause button and resets the time to 0:00
                // and the bar to the start.
                case Preparing:
                    // Reset seek bar to the beginning
                    // whenever we prepare.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // Stopped may arrive after onStop cleared seekBar, so the bar is looked up
                    // again before being reset.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // A real title is cleared to empty, while the placeholder is left showing.
                    if (statusText != null && ! statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // Playing redraws everything, which also restarts the one-second updater.
                    updatePlaybackViews();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Blink to notify the user we paused
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the row icons match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1072863.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev842139.app1072863.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev842139.app1072863.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                    "com.mivorio.dev842139.app1072863.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. While the service is stopped, a new text
                // replaces only a missing title or the placeholder; any real title is cleared to
                // empty instead. Example: stopped with title "Song A" showing, so the title
                // becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.State.Stopped) {
                        if (statusText == null || statusText.equals(
                                    getString(R.string.no_track))) {
                        } else {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev842139.app1072863.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app1072863.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra(
                    "com.mivorio.dev842139.app1072863.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save an expanded playlist unless it has already been saved.
        if (playlistExpandable
                && !Audio625123_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even while the bind is still pending, since bindService was already called in
        // onStart or playTrack.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(serviceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is cleared so the menus fall back to intents and a later sync does
            // nothing until the next connection.
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;
        // Don't call showRefreshItem() because it sets
        // startProgressPending to true.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            LoadStatus status = Audio625123_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_IN_MILLISECONDS);
            }
        }
    }

    @Override
    public void onPause() {
        // Saves the scroll position every time the activity leaves the foreground.
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
     }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is kept for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Resolved once in onCreate; used for the fallback share text.
     */
    int activityId = -1;

    /*
     ** Other activity-related stuff
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625123_activity_title);

        // Add the music controls to main layout
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View component = stub.inflate();
            // A stub that inflates nothing is hidden.
            if (component == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton otherButton = findViewById(R.id.prev);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        otherButton = findViewById(R.id.next);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        otherButton = findViewById(R.id.indicator_shuffle);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        otherButton = findViewById(R.id.indicator_repeat);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The recycler view is used without a null check here and in later methods, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityIdResolver.getActivityId(this);
        }
        // Read state
        if (savedInstanceState != null) {
            // Restores the state written by onSaveInstanceState under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean(PARAM_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PARAM_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(PARAM_PENDING_ITEM);
            trackInfoTitle = savedInstanceState.getString(PARAM_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PARAM_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PARAM_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PARAM_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PARAM_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PARAM_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PARAM_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(PARAM_START_PROGRESS_WHEN_ACTION_BAR_READY);
            needRefreshAction = savedInstanceState.getBoolean(PARAM_HAVE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PARAM_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-start tracks
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is made; this screen
        // waits for its broadcast and shows progress while it expands.
        if (!Audio625123_PlaylistManager.isLoadingOrExpanding(this)) {
            // Initialize the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio625123_track_types,
                    R.array.Audio625123_track_files);
            // Expandable lists are loaded through the manager; others are built right here, where
            // no service call is needed.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless
                // track info is being restored.
                long maxAgeMillis = ONE_DAY_IN_MILLISECONDS;
                if (showingTrackInfo || pendingItem != null) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio625123/playlist_1";
                // Built from the same four resource arrays that expandPlaylist passes to the
                // manager, with the same name, id and modes.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio625123_track_files,
                        R.array.Audio625123_track_titles,
                        R.array.Audio625123_track_descriptions,
                        R.array.Audio625123_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags come from the resources; after recreation they were
            // already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio625123_track_types,
                        R.array.Audio625123_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio625123_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad support
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Capture the screen rotation at creation time
        Display display = ((WindowManager)
            getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Set by showTrackInfo, cleared by the dialog's OK and cancel, kept in the bundle;
     * onPrepareDialog refreshes the info views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * With -1, the accent becomes the contrast color of the toolbar theme, if that theme resolves;
     * any other value becomes the accent directly. The icon color is a muted mix of the toolbar
     * color and the accent, or the accent itself when the theme does not resolve.
     */
    private void applyToolbarTheme(int swatchColor) {
        // Tints the player controls to match the toolbar
        if (swatchColor == -1) {
            int resourceId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (resourceId != 0) {
                int color = ThemeUtils.getThemeColor(this, resourceId);
                swatchColor = ThemeUtils.getContrastColor(color);
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        iconColor = accentColor;
        int resourceId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (resourceId != 0) {
            int color = ThemeUtils.getThemeColor(this, resourceId);
            color = ThemeUtils.getMutedColor(color, accentColor);
            iconColor = color;
        }
        ImageView buttonView;
        buttonView = findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        buttonView = findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators use the icon color.
        buttonView = findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Starting colors kept until applyToolbarTheme changes them.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColorIn) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColorIn);
    }

    /**
     * Text of the track-info dialog, filled by fillTrackInfo, saved and restored through the
     * bundle, and shown by updateTrackInfoViews.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected void onUserLeaveHint() {
    }

    // Activity-based/Play buttons
    @Override
    public void onClick(View v) {
        // Handles the player buttons. Play, pause and stop need a bound service; prev and next
        // fall back to moving the local list when this list is not playing.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and starts its current index, or index 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio625123.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
                startService(intent);
                // Track the play button on the player
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, Audio625123.this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio625123.this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // While this list plays, prev and next are sent to the service; otherwise only the
            // local cursor moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                    null, Audio625123.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio625123.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                    null,
                    Audio625123.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio625123.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Set the play mode
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between the two shuffle modes and shows a toast naming the new one.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Set the repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each
            // step.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // A negative index is ignored.
        if (trackIndex < 0) {
            return;
        }
        // Play the track
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Display ad in xml layout
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Moves the local list to the position first, then takes the item from the adapter. Without an
     * adapter item or a bound service it returns there, leaving the index moved. Otherwise the
     * service gets the list and a play intent, and the controls are redrawn, or the service is
     * bound again if it is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
           playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position)
                : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra(
                "com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", position);
        startService(intent);
        // Cleared so the next title update looks the view up again.
        trackTitleView = null;
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackViews();
        }
    }

    /**
     * Items that leave handled false also reach the superclass; this includes both shuffle items,
     * and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentItem() != null) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(Audio625123.this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        // The scroll position is saved before expanding, since the adapter may receive a new list.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio625123.this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.share: {
            // Share the playing track, or else the selected one.
            String nowPlaying = "";
            // Shares what the service has loaded: its now-playing text, unless empty or the
            // placeholder, plus the item URI when shareable. Otherwise the local current track is
            // used, and the default text when both give nothing.
            if (audioService != null && audioService.isTrackLoaded()) {
                String text = audioService.getNowPlayingText();
                if (text == null || text.length() <= 0 || text.
                           equals(getString(R.string.no_track))) {
                } else {
                    nowPlaying = getString(
                            R.string.listening_to, text);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                // Fall back to the default text
                nowPlaying = getString(R.string.listening_to,
                        ActivityIdResolver.getActivityName(this, activityId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,
                    nowPlaying);
            startActivity(intent);
            handled = true;
            break;
          }
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu from the xml file
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
            menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false /*= enableAd*/);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}

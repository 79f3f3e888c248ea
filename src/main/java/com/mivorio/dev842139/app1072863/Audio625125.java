/*
 * Shows a list of audio tracks with transport controls, a seek bar, shuffle and repeat indicators,
 * and a per-track context menu for track info, sound settings, sharing and cache actions. Playback
 * and caching run in AudioService and AudioCacheService, which onStart binds and onStop unbinds.
 * Three local broadcast receivers, registered and unregistered in the same pair of callbacks,
 * carry service state, position, now-playing text and playlist-manager results back into the
 * views. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio625125_PlaylistManager, which takes and returns lists through its static shared-playlist
 * slot and answers with broadcasts. Shuffle and repeat modes are kept in SharedPreferences and
 * pushed into both the activity's list and the service's list.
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
 * Acts as its own click listener for the control buttons, which onClick tells apart by view id. It
 * is also the adapter's listener for row taps (onTrackSelected) and row context menus
 * (onCreateTrackContextMenu).
 */
public class Audio625125 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * Registered in onStart on the local broadcast manager for the audio service's state,
     * position, now-playing, track and error actions, and unregistered in onStop, so it only runs
     * while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A broadcast is dropped unless the service currently holds this activity's playlist.
            // With no service or no playlist, isPlayingCurrentPlaylist is false, so even an error
            // message from the service is not shown then.
            boolean isMine = isPlayingCurrentPlaylist();
            if (!isMine) {
                return;
            }
            if ("com.mivorio.dev842139.app1072863.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that is no State
                // constant, and NullPointerException when the STATE extra is absent, so the sender
                // must always put a valid name.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // A new track is being prepared. The title comes straight from the service,
                    // the pause button shows at once, and the position is reset to 0:00 before any
                    // POSITION_CHANGED arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi re-reads duration and position from the service,
                        // enables the seek bar and schedules progressUpdater, so the bar moves
                        // even between position broadcasts.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        // While paused, the current-time label blinks. The other handled states
                        // call stopBlink, which leaves the label visible.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    case Stopped: {
                        // Example: a status of "Song A" becomes "", while a status already equal
                        // to the no_track text is left as it is.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(Audio625125.this.getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows show per-track player state, so every state change, whatever its kind,
                // redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev842139.app1072863.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same unit as AudioService.getDuration, which
                // refreshPlaybackUi sets as the bar's maximum. A missing extra moves the bar to 0.
                // Nothing happens while seekBar is null, as after onStop.
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.mivorio.dev842139.app1072863.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormat.format(currentTime));
                }
            }
            else if ("com.mivorio.dev842139.app1072863.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track placeholder. Non-empty text is
                // blanked instead when the service is stopped and the status line shows something
                // other than no_track, matching the Stopped case above. Example: a stopped
                // service, status "Song A" and new text "Song B" give "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio625125.this.getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(Audio625125.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
            }
            else if ("com.mivorio.dev842139.app1072863.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1072863.broadcast.ERROR".equals(action)) {
                // A missing message leaves the status line as it was.
                String message = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that brings the cache service's per-track entries in line with file
     * existence, connectivity and the audio service's current track. outerActivity must be
     * assigned before execute, which cacheConnection does. doInBackground returns a Boolean
     * telling onPostExecute whether rows need redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio625125 outerActivity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean isConnected;
            boolean enableUseOfNetwork;
            AudioItem current;
            boolean isCurrent;
            boolean updated = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so onPostExecute does nothing.
            if (outerActivity.playlist != null && outerActivity.audioCacheService != null) {
                // Connectivity and the download permission are read once per run and reused for
                // every item, so a change during the loop is only seen on the next run.
                isConnected = ConnectivityChecker.isOnline();
                enableUseOfNetwork = ConnectivityChecker.isDownloadAllowed();
                // With a known audio service, the loop below also syncs play, stream and pause
                // statuses. The else branch further down only checks cached files.
                if (outerActivity.audioService != null) {
                    boolean isPlayingCurrentPlaylist =
                            outerActivity.playlist.isSameAs(outerActivity.audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist) {
                        current = outerActivity.audioService.getCurrentItem();
                    }
                    else {
                        // Another playlist is playing. isCurrent is only read together with
                        // isPlayingCurrentPlaylist, which is false here, so no item in this list
                        // is handled as the current one.
                        current = AudioItem.empty();
                    }
                    int i = 0;
                    int n = outerActivity.playlist.size();
                    while (i < n) {
                        // Checked before each item, so cancel(true) from onStop ends the loop at
                        // the next item. Entries already changed stay changed.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = outerActivity.playlist.getItem(i);
                        // Null entries are skipped, but the index still advances, so the loop ends
                        // after n steps.
                        if (item == null) {
                            ++i;
                            continue;
                        }
                        String uri = item.uri;
                        isCurrent = item.isSameAs(current);
                        if (outerActivity.audioCacheService.hasFile(uri)) {
                            CacheItem cacheItem = outerActivity.audioCacheService.getItem(uri);
                            // A playable entry is demoted when the device is offline or its file
                            // is gone. Example: online but the file deleted gives setPlayable(uri,
                            // false) and updated = true.
                            if (cacheItem.playable) {
                                if (!isConnected || !outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    outerActivity.audioCacheService.setPlayable(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // A downloaded but unplayable entry becomes playable again only
                                // when online and the file exists; otherwise its status is reset
                                // to NONE. Either way the rows are marked for redraw.
                                if (isConnected && outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    outerActivity.audioCacheService.setPlayable(uri, true);
                                }
                                else {
                                    outerActivity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }
                            // The status comes from the same cacheItem object fetched above.
                            // getItem is not called again after the updates just made.
                            CacheItem.Status status = cacheItem.status;
                            // Queued entries start downloading only when network use is allowed
                            // and the item is downloadable and not a live stream. Starting a
                            // download does not set updated.
                            if (enableUseOfNetwork && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    outerActivity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current track of this list is turned into STOPPED.
                                if (!isPlayingCurrentPlaylist || !isCurrent) {
                                    outerActivity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // Runs whether or not the uri has a cache entry. The current track of this
                        // list gets STREAMING or PLAYING while it plays and PAUSED while paused; a
                        // stopped service leaves the status untouched.
                        if (isPlayingCurrentPlaylist && isCurrent) {
                            if (outerActivity.audioService.isPlaying()) {
                                if (outerActivity.audioService.isStreaming()) {
                                    outerActivity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                }
                                else {
                                    outerActivity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                updated = true;
                            }
                            else if (outerActivity.audioService.isPaused()) {
                                outerActivity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                        ++i;
                    }
                }
                else {
                    // Without an audio service only playable and downloaded entries are checked.
                    // Queued downloads and playback marks are left as they are.
                    int i = 0;
                    int n = outerActivity.playlist.size();
                    while (i < n) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = outerActivity.playlist.getItem(i);
                        if (item == null) {
                            ++i;
                            continue;
                        }
                        String uri = item.uri;
                        if (outerActivity.audioCacheService.hasFile(uri)) {
                            CacheItem cacheItem = outerActivity.audioCacheService.getItem(uri);
                            if (cacheItem.playable) {
                                if (!isConnected || !outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    outerActivity.audioCacheService.setPlayable(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (isConnected && outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    outerActivity.audioCacheService.setPlayable(uri, true);
                                }
                                else {
                                    outerActivity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }
                        }
                        ++i;
                    }
                }
            }
            // The boolean is boxed to Boolean, which onPostExecute unboxes with its cast.
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            // A run cancelled by onStop does not touch the adapter, even if it had changed
            // entries.
            if (!isCancelled() && updated) {
                if (outerActivity.recyclerView != null) {
                    RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's broadcasts for load, expand, save and error. It is
     * registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isCurrentPlaylistPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist receivedPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays the current list is decided against the old list,
                // before the field is replaced. A service with no list at all also counts, so it
                // receives the new one. The flag stays false while audioService is null, so the
                // setPlaylist call below never runs without a service.
                isCurrentPlaylistPlaying = false;
                if (audioService != null) {
                    isCurrentPlaylistPlaying =
                            audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                // The modes come from preferences and overwrite whatever the loaded file carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                receivedPlaylist = Audio625125_PlaylistManager.getSharedPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // transferPlaylistState hands the list to a known service unless that service
                    // plays an unrelated list. refreshAdapter then rebinds the rows, restores the
                    // scroll position and may start a pending auto-play.
                    transferPlaylistState(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is saved back through the manager right away, with the
                    // preference modes applied.
                    savePlaylist();
                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blinker, so a paused service of this list
                    // needs it started here.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from resources;
                // PLAYLIST_EXPANDED or ERROR follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except that no save is started and the
                // playback UI is not refreshed. The refresh spinner is hidden even when no shared
                // playlist came back.
                isCurrentPlaylistPlaying = false;
                if (audioService != null) {
                    isCurrentPlaylistPlaying =
                            audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                receivedPlaylist = Audio625125_PlaylistManager.getSharedPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistState(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a LoadStatus. Only ERROR_EXPANDING has an effect, closing
                // the refresh spinner. An unknown name makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app1072863.SetRingtoneService.ERROR".equals(action)) {
            }
        }
        
    }

    /**
     * Row list and its layout manager. The scroll position is saved and restored through
     * layoutManager.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Next visibility the blinker gives the current-time label, flipped on each tick.
     */
    private boolean timeVisible = false;
    /**
     * Last text given to setStatusText, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether to overwrite or blank
     * it.
     */
    private String statusText = null;

    /**
     * View references looked up lazily by the setters. onStop clears titleView and seekBar so they
     * are found again after a restart. playTrack clears titleView so that refreshPlaybackUi sets
     * the title anew.
     */
    private TextView titleView = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private SeekBar seekBar = null;
    /**
     * serviceBound is set once onServiceConnected runs. serviceStarting marks a bindService call
     * whose connection has not arrived yet. onStart and playTrack test them to avoid a second
     * bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Playback actions check it for null
     * before using it.
     */
    private AudioService audioService = null;
    /**
     * Set in cacheConnection and cleared in onStop. While it is null, cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService = null;
    /**
     * The list the rows show. After onServiceConnected adopts the service's copy, it may be the
     * same object the service holds.
     */
    private Playlist playlist = null;
    /**
     * Reconcile task started on each cache connection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one showing.
     */
    private Toast toast = null;

    /**
     * Background color from the latest toolbar swatch, applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Tints for the controls. normalColor is used for buttons and texts; selectedColor is used for
     * the indicators in their off state. Both start as the same constant and are recomputed by
     * applyToolbarTheme.
     */
    private int normalColor = 0xDFFFFFFF;
    private int selectedColor = 0xDFFFFFFF;
    /**
     * Switches for the context-menu entries and the pinned share action. Each switch is checked
     * again when its entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * State of the track info dialog: whether it is showing, the texts it displays and its scroll
     * offset. All of it is saved in onSaveInstanceState and restored in onCreate, so the dialog
     * reappears with the same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private static boolean enabledByDefault = true;
    /**
     * Content view of the track info dialog, kept from onCreateDialog for updateTrackInfoViews and
     * for reading the scroll offset when state is saved.
     */
    View trackInfoView;
    /**
     * Track whose info is being fetched while the progress dialog shows. It is saved as
     * "GettingTrackInfo" and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * A live-stream uri equal to this value is not queried; onPrepareDialog shows empty station
     * info for it instead. It is saved across recreation as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running track-info loader, kept so that the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    InfoLoader currentTask;
    /**
     * Whether the playlist goes through the manager for load, expand and save. onStop saves and
     * onRestart reloads only when it is true.
     */
    private boolean playlistExpandable;
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed.
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Records a showRefreshAction call made before the menu existed, so that onCreateOptionsMenu
     * can replay it.
     */
    private boolean progressWhenReady;
    /**
     * Auto-play requests. autoPlayTrack is the index from the AutoPlayTrack extra, -1 for none;
     * autoPlayPending asks for track 0. Both are served once a service and a playlist are present,
     * by onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayPending = false;
    private int autoPlayTrack = -1;
    private boolean retained;

    /**
     * Resolved in onCreate and used to name the activity in share texts.
     */
    int activityId = -1;

    /**
     * A sound request waiting for a permission or the write-settings screen: the
     * REQUEST_PERMISSION_* code and the track position, or -1 when there is none. They are plain
     * fields and are not saved in the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * Context-menu group ids. The item id carries the track position, so onContextItemSelected
     * dispatches on the group and reads the position from the id.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Dialog ids for showDialog. They share numbers with the menu constants but form a separate
     * set.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    private static final int MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int MENU_DOWNLOAD_TRACK = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_UNCACHE_TRACK = 19;
    private static final int MENU_PLAY_CACHED_TRACK = 14;
    private static final int MENU_STREAM_CACHED_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_FLUSH_TRACK = 18;
    
    /**
     * Permission request codes, also stored in pendingRequestCode. setSoundWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It differs from 1 to 3, so
     * onActivityResult can tell it from the permission codes.
     */
    private static final int REQUEST_ENABLE_WRITE_SETTINGS = 50;
    
    /**
     * Used when no mode is stored in preferences.
     */
    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625125_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        // The music controls are inflated into the stub on each creation. A layout without the
        // stub skips this.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id it has in the music_controls layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        // All control buttons route to onClick; a button missing from the layout is skipped.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the items do not change the list
        // view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityIdResolver.getActivityId(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // A fetch that was in progress also counts as showing the dialog, so the playlist load
            // below uses a max age of 0. The keys read here must match those written in
            // onSaveInstanceState.
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text goes back into the title view at once.
                // refreshPlaybackUi replaces it later only when it is null or the no_track text.
                setStatusText(statusText);
            }

            // The refresh flags come back from the saved state, so the manager branch below leaves
            // them as they were.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once both service and playlist are ready. -1, or no extra
            // at all, means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When Audio625125_PlaylistManager.isLoadingOrExpanding reports true, the playlist is
        // neither built nor loaded here. The else branch only restores the refresh flags, and the
        // playlist arrives through the manager's broadcasts.
        boolean usePlaylistManager = Audio625125_PlaylistManager.isLoadingOrExpanding(this);

        if (!usePlaylistManager) {
            // A false result builds the list synchronously from the four resource arrays and shows
            // it at once. A true result loads the saved copy through the manager and keeps the
            // refresh action.
            boolean ready = Playlist.isExpandable(this, R.array.Audio625125_track_types, R.array.Audio625125_track_files);
            playlistExpandable = ready;
            if (!ready) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio625125/playlist_3";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio625125_track_files,
                        R.array.Audio625125_track_titles,
                        R.array.Audio625125_track_descriptions,
                        R.array.Audio625125_track_types);
                tracksExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                // The class name serves as the list's id; expandPlaylist sets the same id.
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
            else {
                refreshNeeded = true;
                // The max age is in milliseconds. Normally it is 24 * 3600 * 1000 = 86,400,000,
                // one day; it is 0 when the track info dialog is or was showing.
                startPlaylistLoad((showingTrackInfo || wasShowingTrackInfo) ? 0 : 24 * 3600 * 1000);
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here; after recreation they came from the
                // saved state above.
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio625125_track_types, R.array.Audio625125_track_files);
            }
            // If an expand is still running, the spinner is shown, or deferred until the menu
            // exists. PLAYLIST_EXPANDED or ERROR hides it.
            if (Audio625125_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats this into the same
        // layout.
        AdLoader.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the branch of applyToolbarTheme that derives the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    private int lastRotation = -1;

    @Override
    public void onDestroy() {
        // Only the track-info fetch is cancelled here. Services and receivers were already
        // released in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void setCurrentTime(String time)
    {
        // setCurrentTime and setTotalTime look their view up on first use and ignore the call
        // while it is missing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setStatusText(String text)
    {
        // The text is stored before the view lookup, so it survives a missing view and is saved by
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // While the manager saves or expands, no save is started here. An expand started by
        // expandPlaylist asks the manager to save when it is done.
        boolean externalPlaylistUpdatePending = Audio625125_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !externalPlaylistUpdatePending) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) may interrupt the background pass. A cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so the rows are not redrawn.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the service
        if (serviceBound || serviceStarting) {
            // Unbinding also covers a bind still in progress, since bindService was already called
            // for it.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            // audioCacheService is cleared together with its binding, while audioService is kept
            // until onDestroy.
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            // Each receiver is nulled after unregistering so that onStart registers a fresh one.
            // No broadcast reaches the activity between onStop and onStart.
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
        // Cleared so that the next lookups after a restart find the views anew.
        titleView = null;
        seekBar = null;
        // This also resets progressWhenReady, so a spinner deferred before the stop is not
        // replayed.
        hideRefreshAction();
    }

    private void stopBlink() {
        // Stops the blinker and leaves the label visible. It does nothing until both the blinker
        // and currentTimeView exist.
        if (blinker == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        // Looks the bar up if needed, then sets both progress and label to zero.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Created on the main thread with the activity, so runnables posted from loader callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Ticks every 1000 ms through seekBar.postDelayed while the service plays. It stops
     * rescheduling once playback stops, the service is gone or onStop cleared seekBar. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormat.format(currentTime));
            }
            else {
                seekBar.setProgress(currentTime);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. Blinker sets the pace.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
        }
    });

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED. Read-only, removed or shared storage counts as unmounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    
    private void setAsRingtone(int position, int ringtoneType) {
        // The checks run in this order: storage mounted, a playlist, a valid index with an item,
        // not a live stream, and telephony when the type is TYPE_RINGTONE. Each failure shows a
        // long toast and stops. The job then goes to SetRingtoneService with the item, the
        // playlist folder and the type.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);            
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;
        // Any type other than the three RingtoneManager constants throws. Callers here pass only
        // those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon tinted with the dimmed selectedColor. ONE_TRACK uses the
        // repeat-one icon and ALL_TRACKS the plain icon, both tinted normalColor by the call after
        // the switch. Unknown modes return after their own tint.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color = 0;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = selectedColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = normalColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = normalColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Same scheme for shuffle: SEQUENTIAL is dimmed, and SHUFFLE keeps the current icon and
        // uses normalColor.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        int color = 0;
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = selectedColor;
                break;
            case SHUFFLE:
                color = normalColor;
                break;
            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the activity's list, the indicator and the preferences, in
        // that order. commit writes synchronously, so a following getRepeatMode reads the new
        // value. A null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the activity's list at once. Switching to SEQUENTIAL
            // only changes the mode and does not reorder here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows follow the new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist currentPlaylistInService = null;
        if (audioService != null) {
            currentPlaylistInService = audioService.getPlaylist();
        }
        // The service's playlist is shuffled only when hasSameOrder finds it is not the
        // activity's, so a shared list is not shuffled twice.
        if (currentPlaylistInService != null) {
            currentPlaylistInService.shuffleMode = shuffleMode;
            // Example: with no activity list, createNew is true, so a shuffle request reorders the
            // service's list by itself.
            boolean createNew =
                    playlist == null ||
                            !currentPlaylistInService.hasSameOrder(playlist);
            if (createNew && shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylistInService.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Key read back by loadShuffleMode, which applies valueOf, so the stored value
                // must be a ShuffleMode constant name.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isNewBadHtml(String html) {
        // True only for a non-null uri that differs from lastBadHtml. A null uri therefore takes
        // the empty-info path.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False without a cache service or without a file name. Otherwise it tests whether the
        // file exists at the path the cache service builds for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    void showTrackInfo(final AudioItem item, final StationInfo info) {
        // Clears the pending fetch at once and posts the dialog work to the main handler, so
        // loader callbacks may call it from a worker thread. The posted work drops the progress
        // dialog, fills the fields, scrolls to the top, marks the dialog as showing and shows it.
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StationInfo info) {
        String description = "";
        // StationInfo.empty() is compared by reference, so only null or that exact object take the
        // plain branch.
        if (info != null && info != StationInfo.empty()) {
            String ls = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item title "Radio One" and song title "Track" give "Radio One", two
                // line separators, then "Track". An empty song title leaves just the item title.
                description = item.title + ls + ls + info.getSongTitle();
            }
            else {
                description = item.title;
            }
            String status;
            // Any non-zero status counts as online. The current-listener, peak, max and bitrate
            // lines follow, each ended by a line separator.
            if (info.status != 0) {
                status = getString(R.string.metadata_status_online);
            }
            else {
                status = getString(R.string.metadata_status_offline);
            }
            status += ls;
            String listeners = getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            listeners += ls;
            listeners += getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners);
            listeners += ls;
            listeners += getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners);
            listeners += ls;
            listeners += getString(
                    R.string.metadata_bitrate,
                    info.bitrate);

            trackInfoShoutcast = status + listeners;
        }
        else {
            description = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoTitle = description;
        // Album, artist and year are blanked in both branches, so updateTrackInfoViews hides their
        // sections.
        trackInfoAlbum =
        trackInfoArtist =
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showToast(String message) {
        // Empty text is ignored. The shared toast is created once with empty text, then each
        // message is set and shown.
        if (message == null || message.length() == 0) {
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

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. The
        // cancel listener covers the back key and touches outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service and a playlist exist and the service's list isSameAs this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: when the service plays another list, showPause is false and the play button
        // stays visible even though audio is playing.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The list goes to the manager through its static slot before the service is started; the
        // file name travels in the intent.
        final String fileName = "Audio625125_playlist.json";
        Intent intent = new Intent("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.action.SAVE", null, this, Audio625125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME", fileName);
        Audio625125_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startPlaylistLoad(long maxAge) {
        // The max age is passed in milliseconds. The manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        final String fileName = "Audio625125_playlist.json";
        Intent intent = new Intent("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.action.LOAD", null, this, Audio625125_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager's service. The expander here
     * has no tracks added and only carries the path, the modes and the owner. It reaches the
     * manager through setSharedPlaylist before the service starts. The outcome comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625125_PlaylistManager.class);
        final String fileName = "Audio625125_playlist.json";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio625125/playlist_3";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio625125_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625125_track_files);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625125_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625125_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625125_track_types);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is shown now, or deferred until the menu exists.
        showRefreshAction();
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing selected.
    private void transferPlaylistState(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                // The index search runs only when the service's list is not the activity's list
                // itself. When it is, only the playback state below is copied.
                if (!currentPlaylist.sameAs(playlist)) {
                    // A service playing an unrelated list keeps it: the method returns before
                    // setPlaylist and leaves resumePosition alone too.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept if it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // with indexOf and then by uri. Example: if the item moved from index 3 to 5
                    // in a reloaded file, indexOf finds 5; a different object with the same uri is
                    // found by indexOfUri.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            // With no current item the index is -1.
                            index = -1;
                        }
                    }
                    // An index that was not found leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so that the rows show the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever a service is known. resumePosition is reset every time a playlist is
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Connection to AudioService, shared by the bind in onStart and the bind in playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The binder is a LocalServiceBinder whose service reference get() returns. A null
            // result leaves audioService null and skips the playlist steps below.
            LocalServiceBinder binder = (LocalServiceBinder) serviceBinder;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            
            // Runs before the playlist sync below, so it reflects the service's list as it was at
            // connection time.
            refreshPlaybackUi();
            
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                    startBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylistInService = audioService.getPlaylist();
                // An empty service takes this list without auto-play. The same list makes the
                // activity adopt the service's instance, so both share one object from then on. An
                // unrelated list in the service is left alone.
                if (currentPlaylistInService == null || currentPlaylistInService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(currentPlaylistInService)) {
                        playlist = currentPlaylistInService;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylistInService);
                        }
                    }
                }
                // An explicit track wins over the pending start of track 0, and both requests are
                // used up here.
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

            // The indicators are refreshed from preferences after the sync.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }
  
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On each connection the cache service is pointed at its current data file, the activity's own
     * cache file is merged in, and a fresh reconcile task starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            LocalServiceBinder binder = (LocalServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio625125_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.outerActivity = Audio625125.this;
            cacheTask.execute();
        }
  
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingCache = null;
        }
    };

    private AudioCacheInterface pendingCache;

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (album, artist, year)" without the empty parts and appends the uri when
        // hasShareableUrl. With no title it falls back to the uri. The result goes through the
        // listening_to format. Example: title "Song", artist "Band", year "1999" and no album give
        // "Song (Band, 1999)".
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlaying += albumTitle;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = trackTitle;
                }
                if (audioItem.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else {
                // With neither a title nor a uri, nowPlaying stays empty, and listening_to is
                // still formatted with it.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void playTrack(int index) {
        // The index is set on the activity's list even when nothing can be played. Playback needs
        // both an adapter item at that index and a service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service gets this list and is started at the index, not only bound, so playback
            // keeps running after onStop unbinds.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Cleared so that refreshPlaybackUi looks the title view up again and sets the title.
            titleView = null;
            // When no binding exists yet, the same intent is bound too, and the UI then refreshes
            // from onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // A position outside the list gives no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null) {
            // The cache entry is passed only with a bound cache service. The player state is
            // passed only for the current track of the list the service plays, and null otherwise.
            PlaylistAdapter.addTrackActions(contextMenu, position, item,
                    (audioCacheService != null) ? audioCacheService.getItem(item.uri) : null,
                    (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) ? audioService.getState() : null);
        }
    }

    private SharedPreferences getPrefs() {
        // Preference file shared by the shuffle and repeat modes. The scroll position and related
        // values use getPreferences instead.
        return getSharedPreferences("com.mivorio.dev842139.app1072863.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An absent key yields the default. A stored name that is no constant makes valueOf
            // throw.
            String mode = prefs.getString("PLAYLIST_MODE", DEFAULT_SHUFFLE_MODE.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // The fallbacks apply only when getPrefs returned null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = DEFAULT_SHUFFLE_MODE;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", DEFAULT_REPEAT_MODE.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = DEFAULT_REPEAT_MODE;
            }
        }
        return repeatMode;
    }

    private void restoreScrollPosition() {
        // Activity-private preferences written by saveScrollPosition; the index is 0 when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            // The first fully visible row, or 0 when no row is. The list's player state and
            // current track are stored alongside it.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position. -1 marks a menu item that the track menu did not
        // create.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case MENU_TRACK_INFO: {
                // onPrepareDialog starts the fetch for pendingItem when the progress dialog is
                // prepared.
                if (playlist != null) {
                    AudioItem infoAudioItem = playlist.getItem(position);
                    if (infoAudioItem != null) {
                        pendingItem = infoAudioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            case MENU_RINGTONE:
                // Write-settings access comes first. Its screen returns through onActivityResult,
                // which then runs the storage-permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                    }
                }
                break;
                
            case MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
                
            case MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                    }
                }
                break;

            case MENU_SHARE: {
                if (shareEnabled) {
                    int errorId = 0;
                    Intent sendIntent = null;
                    String nowPlaying = "";
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            nowPlaying = buildNowPlayingText(shareItem);
                            // Falls back to naming the activity when the built text is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ActivityIdResolver.getActivityName(this, activityId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).
                                show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case MENU_DOWNLOAD_AND_PLAY_TRACK: {
                if (playlist != null) {
                    AudioItem downloadAudioItem = playlist.getItem(position);
                    if (downloadAudioItem != null && downloadAudioItem.isDownloadable() && !downloadAudioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator. Android
                        // matches PendingIntents by request code and intent, so one for another
                        // track does not match and replace this one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = downloadAudioItem.title;
                        // The play intent carries what the service needs to start this track after
                        // the download: index, playlist id, manager prefix, title, and a
                        // PendingIntent that reloads the saved playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev842139.app1072863.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio625125_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio625125_PlaylistManager.createLoadIntent(this, "Audio625125_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The request goes to the bound cache service when there is one.
                            // Otherwise AudioCacheService is started with the same request in
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadAudioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1072863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", downloadAudioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_DOWNLOAD_TRACK: {
                if (playlist != null) {
                    AudioItem cacheAudioItem = playlist.getItem(position);
                    if (cacheAudioItem != null && cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
                        // Download only, without autoplay. When the cache service is unbound, a
                        // started intent is used instead.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app1072863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", cacheAudioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.download(cacheAudioItem.uri);
                        }
                    }
                }
                break;
            }

            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelAudioItem = playlist.getItem(position);
                    if (cancelAudioItem != null) {
                        audioCacheService.cancelDownload(cancelAudioItem.uri);
                    }
                }
                break;
            }

            case MENU_PLAY_CACHED_TRACK:
            case MENU_STREAM_CACHED_TRACK: {
                // Both cached-play entries go through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_PAUSE_TRACK: {
                // Pause, like stop below, acts only on the current track of the list the service
                // plays.
                if (audioService != null &&
                        playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case MENU_STOP_TRACK: {
                if (audioService != null &&
                        playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case MENU_FLUSH_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean flushedStream = false;
                    // Flush rewinds the current track of this list and clears its cache progress.
                    // For any other track only the cache progress is cleared, which needs the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        flushedStream = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        flushedStream = true;
                    }
                    if (flushedStream) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_UNCACHE_TRACK: {
                if (playlist != null) {
                    AudioItem uncacheAudioItem = playlist.getItem(position);
                    if (uncacheAudioItem != null) {
                        // Removing a cached file uses the bound cache service, or a started DELETE
                        // intent when there is none.
                        if (audioCacheService == null) {
                            Intent uncacheIntent = new Intent("com.mivorio.dev842139.app1072863.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            uncacheIntent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", uncacheAudioItem.uri);
                            startService(uncacheIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(uncacheAudioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true.
        return true;
    }

    private void setSoundWithPermission(int requestCode, int position) {
        // The request is stored first, so the rationale dialog and the permission callback can
        // read it later.
        pendingRequestCode = requestCode;
        pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request goes out only after
            // the user confirms; otherwise it goes out at once. Either way
            // onRequestPermissionsResult continues the job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio625125.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The permission is already held, so the request runs now and the pending state is
            // cleared.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this package; onActivityResult
                        // continues with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1072863"));
                        startActivityForResult(intent, REQUEST_ENABLE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        });
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // assume it is a phone if we can't determine
            return true;
        }
        // A device that reports PHONE_TYPE_NONE counts as having no telephony.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0, writing system settings needs no run-time grant, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a grant resumes the stored request through
        // setSoundWithPermission, and no grant drops it.
        if (requestCode == REQUEST_ENABLE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrack);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // Each result uses the pendingTrack stored when the request went out. The pending
                // state is cleared after any result, granted or not. If the fields were reset to
                // -1 meanwhile, setAsRingtone finds no item and shows its error toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS map to their own items; any other mode leaves "off"
                // checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            // The share action is pinned to the toolbar with its own icon.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded. A spinner requested earlier is shown
        // now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.share: {
            String nowPlaying = "";
            // With a loaded track, the share text comes from the service's now-playing text plus a
            // shareable uri. Otherwise it comes from the activity's current item, and with neither
            // it names the activity.
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlaying = Audio625125.this.getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(audioItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        ActivityIdResolver.getActivityName(this, activityId));
            }
            
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        }
        
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.refresh: {
            // The scroll position is saved first, so refreshAdapter can restore it when the
            // expanded list arrives.
            saveScrollPosition();
            handled = true;
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        case R.id.goto_current_track: {
            if (playlist != null && playlist.getCurrentItem() != null) {
                // Scrolls to the current index only when the list has a current item.
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }

        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        
        case R.id.repeat_mode_off: {
            // A repeat change from the menu needs a playlist. Without one, the item is passed on
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    private void showRefreshAction() {
        // Before the menu item exists, the request is stored in progressWhenReady for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and both listeners.
        // Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio625125);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by saveScrollPosition, or row 0.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit auto-play track starts only if the service is stopped, or paused on
            // another list, and the request is used up either way. Example: with the service
            // paused on this list, sameList is true, so nothing starts and the paused track is not
            // replaced.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request the method ends here and the flags stay as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    
    private void refreshPlaybackUi() {
        // The bar is looked up on every call; without it nothing is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Idle look when another list or none plays: bar disabled, both times 0:00, no_track
        // title, play button, no blink, rows redrawn.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
            // The bar's maximum is the duration, so positions from progressUpdater and from
            // broadcasts map onto it directly.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view has not been looked up, no text is set, or
            // the text is the placeholder. playTrack nulls titleView to force this.
            if (titleView == null || 
                    (statusText == null ||
                        statusText.equals(getString(R.string.no_track)))) {
                setStatusText(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormat.format(currentTime));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            String durationString = "0:00";
            // A duration of -1 shows 0:00.
            if (duration != -1) {
                durationString = TimeFormat.format(duration);
            }
            setTotalTime(durationString);
            // A paused or stopped service schedules no ticks.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // A new listener is installed on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when this list plays; the label follows the thumb
                // in any case.
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void applyToolbarTheme(int toolbarItemsColor) {
        // -1 derives the tint from whether the toolbar theme is light. With no theme resource, the
        // previous normalColor stays.
        if (toolbarItemsColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.isLightTheme(this, resId));
            }
        }
        else {
            normalColor = toolbarItemsColor;
        }

        // selectedColor is a dimmed variant of normalColor when the theme resolves; otherwise it
        // equals normalColor.
        selectedColor = normalColor;
        int attrId = R.attr.toolbar_theme;
        int resId = ThemeUtils.resolveResourceId(this, attrId);
        if (resId != 0) {
            selectedColor = ThemeUtils.getDimmedColor(ThemeUtils.isLightTheme(this, resId), normalColor);
        }
        ImageView buttonView;
        TextView textView;
        buttonView = findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        buttonView = findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            // The indicators start dimmed. The update*Indicator methods later tint them per mode.
            buttonView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and plays its current index, which may be -1
                // when no track was selected. With no playlist the index is 0.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playIndex = 0;
                if (playlist != null) {
                    playIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", playIndex);
                playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {

            // When another list or none plays, prev and next only move this list's selection and
            // redraw the rows. A missing playlist shows an error toast.
            if (isPlayingCurrentPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate used.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625125_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        int toolbarColorToUse = swatchRgb;
        // A swatch of -1 leaves the controls' background as it was. The title color still goes to
        // applyToolbarTheme, where -1 means derive the tint from the theme.
        if (toolbarColorToUse != -1) {
            toolbarColor = toolbarColorToUse;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleColor);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // The content view is kept in trackInfoView. OK and cancel both clear
            // showingTrackInfo, so the dialog is not restored after recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                View contentView =
                        inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = contentView;
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setCancelable(true).setView(contentView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }

            case DIALOG_PROGRESS: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog.
                // With no task running, the callback does nothing.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /** Copies the trackInfo fields into the views of the track info dialog, once it exists. */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
        // An empty title shows the track_has_no_title text.
        String titleString = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                trackInfoTitle :
                getString(R.string.track_has_no_title);
        if (titleTextView != null) {
            titleTextView.setText(titleString);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text are shown or hidden together, depending on
        // whether its text is empty.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(trackInfoArtist);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
                albumView.setText(trackInfoAlbum);
                albumView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
                albumView.setVisibility(View.GONE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
                yearView.setText(trackInfoYear);
                yearView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
                yearView.setVisibility(View.GONE);
            }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
                shoutcastView.setText(trackInfoShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
                shoutcastView.setVisibility(View.GONE);
            }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
                descriptionView.setText(trackInfoDescription);
                descriptionView.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the dialog's layout. trackInfoScrollY is 0
                // for a new dialog and the saved offset after recreation.
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The views are refreshed only while showingTrackInfo is set.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Live streams query station info; other items load their tags through the
            // MetadataListener below.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {   // shoutcast stream
                    // A uri equal to lastBadHtml, or a null uri, shows empty station info at once
                    // without a fetch.
                    boolean isNew = isNewBadHtml(item.uri);
                    if (isNew) {
                        pendingItem = item;
                        StationInfoTask task = new StationInfoTask(new GetInfoCallback() {

                            @Override
                            public void onStationInfoLoaded(StationInfo info) {
                                // A page that cannot be had is remembered, so it is not asked for again.
                                Dispatcher.Listener listener = new Audio625125_TrackInfoListener(Audio625125.this, item);
                                // A null result calls onFailure with code -1 and then also
                                // onResult with null.
                                if (info == null) {
                                    listener.onFailure(item.uri, -1);
                                }
                                listener.onResult(info);
                            }
                        });
                        currentTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    MetadataListener listener = new MetadataListener() {

                        @Override
                        public void onMetadataLoaded(final String title, final String album,
                                                      final String artist, final String year) {
                            currentTask = null;
                            pendingItem = null;
                            // Without a title tag the item's own title goes with the other tags.
                            if ((title == null || title.length() == 0) && handler != null) {
                                final TrackInfo tags = new TrackInfo();
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Audio625125_DialogCallbackImpl(Audio625125.this, item).onTrackInfo(tags);
                                    }
                                });
                                return;
                            }
                            // With a title tag, the dialog is filled on the main thread. The title
                            // falls back to the item's own title only when empty.
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is set. The opened
                    // descriptor goes to AssetMetadataTask.
                    if (item.isAsset()) {     // local asset file
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        currentTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            final AssetFileDescriptor afd =
                                    getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If opening the asset fails, the pending state is cleared and
                            // Audio625125_ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio625125_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Other items load their metadata from their uri.
                        LoadMetadataTask task = new LoadMetadataTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item, the progress dialog is removed on the handler's next turn
                // rather than during its own preparation, saying so.
                if (handler != null) {
                    handler.post(new Audio625125_ToastErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists handled by the manager react to a restart. An EXPANDED status expands again;
        // SAVED reloads with a max age of 1000 * 3600 * 24 = 86,400,000 ms, one day.
        if (playlistExpandable) {
            AdLoader.refresh();
            LoadStatus status = Audio625125_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                startPlaylistLoad(1000 * 3600 * 24);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The first start binds AudioService with the START action. serviceStarting blocks a
        // second bind until the connection arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev842139.app1072863.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind leaves it false and the next
            // start tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    
        // The receivers are registered again on each start, after onStop dropped them.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1072863.Audio625125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // bindService connects asynchronously, so on a first start this shows the idle look until
        // onServiceConnected refreshes the UI. After a restart, audioService still holds its
        // earlier reference.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved so that onCreate reopens the track info path.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows and its view exists. Otherwise
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshAdapter can restore it later.
        saveScrollPosition();
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}

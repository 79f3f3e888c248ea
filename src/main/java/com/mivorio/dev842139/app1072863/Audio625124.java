/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of playback controls, and drives
 * playback by binding to AudioService and sending it intents through startService. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by the Audio625124_PlaylistManager service, which reports back through local
 * broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver updates the title, seek
 * bar and buttons from service broadcasts, but only while the service plays this activity's
 * playlist. Binding to AudioCacheService starts a CacheSyncTask that reconciles cache entries with
 * the playlist. onStart creates the bindings and receivers and onStop removes them, so the two
 * must stay paired.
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
 * Receives clicks from every control in the player bar, plus row taps and row context-menu
 * requests from PlaylistAdapter.
 */
public class Audio625124 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    int activityId = -1;

    private static boolean enabled = true;

    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    private boolean retainedForConfigChange;

    /**
     * The empty body makes no super call, so whatever MivorioActivity's version does is skipped
     * for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A mainColor of -1 leaves the control bar's background unchanged. The accent is passed on as
     * given, and applyThemeColors resolves a -1 accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout mcView = findViewById(R.id.music_controls);
            if (mcView != null) {
                mcView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * A -1 accent is replaced by the toolbar theme's primary text color. If the theme attribute
     * does not resolve (id 0), activeColor keeps its previous value, 0xDFFFFFFF at first. Play,
     * pause, prev, next, the title and both time labels get activeColor. Shuffle and repeat get
     * inactiveColor here, and updateShuffleIndicator and updateRepeatIndicator later retint them
     * by mode.
     */
    private void applyThemeColors(int accentColor) {
        if ( accentColor == -1 ) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( resId != 0 ) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainStyle(this, resId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        // Without a resolvable toolbar theme, the inactive tint is the same as the active one.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if ( textView != null ) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only is treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The title text last shown in the player bar. It is kept even when the view is missing and is
     * saved across recreation as "StatusText".
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The track whose info is being fetched. Non-null means a fetch is pending, and it is saved as
     * the "GettingTrackInfo" parcelable so a recreated activity shows the progress state again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoLoader trackInfoTask;
    /**
     * True while the track info dialog is open. OK and cancel on that dialog clear it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and
     * reapplied by updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * A live-stream uri equal to this skips the station query (see isNewHtml). It is saved across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The content view of the track info dialog, inflated in onCreateDialog and filled by
     * updateTrackInfoViews.
     */
    private View trackInfoView;

    @Override
    public void onCreate( Bundle savedState ) {
        super.onCreate(savedState);
        // Obtained before onStart runs, because onStart registers all three receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio625124_activity_title);

        // The controls bar comes from a ViewStub. setInflatedId(NO_ID) leaves the inflated root
        // with the id its own layout gives it.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
        // their visibility. The other buttons are only wired to onClick.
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
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. It is used without a null check here and in many
        // later methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not resolved yet. The resolved value is later passed to
        // ActivityIdResolver.getActivityName for share texts.
        if ( activityId == -1 ) {
            activityId = ActivityIdResolver.getActivityId(this);
        }

        // Becomes true when the info dialog was open or an info fetch was pending. It is used only
        // to pick the playlist load's max age below.
        boolean showTrackInfo = false;

        if (savedState != null) {
            showTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            // A restored pending item means the progress state must come back, so it counts as
            // showing track info.
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A request is used up either when the service
            // connects or in refreshList, whichever has a playlist first.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingExpand = false;

        // Three cases. If the manager is idle and the list is expandable, the saved playlist is
        // loaded asynchronously. If the manager is idle and the list is not expandable, the
        // playlist is built here from the resource arrays. If the manager is busy, its broadcasts
        // deliver the result later.
        if ( !Audio625124_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625124_track_types, R.array.Audio625124_track_files);
            if ( playlistExpandable ) {
                refreshNeeded = true;
                // 86400000 ms is 24 h, so a saved playlist up to a day old is requested. 0 is
                // passed instead when the info dialog is being restored.
                long maxAge = (!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously with the saved shuffle and repeat
                // modes, so the adapter gets a playlist right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio625124/playlist_2";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio625124_track_files, R.array.Audio625124_track_titles, R.array.Audio625124_track_descriptions, R.array.Audio625124_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed again. After recreation the values restored
            // from the Bundle are kept.
            if ( savedState == null ) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio625124_track_types, R.array.Audio625124_track_files);
            }
            // While the manager is still expanding, the refresh action shows progress, or is
            // marked to do so once the menu exists.
            if ( Audio625124_PlaylistManager.isExpanding(this) ) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationIndex = display.getRotation();
        }

        // Colors come from the theme first. A later onToolbarSwatchReady call can replace them.
        applyThemeColors(-1);
    }

    /**
     * Checks the radio item that matches the current mode. OFF and any unlisted repeat mode map to
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                menuItem = shuffleSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                menuItem = repeatSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set when the service connects and cleared in onDestroy. onServiceDisconnected clears only
     * serviceBound, so this reference can outlive the connection.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. onStart checks it so a second bind is not issued while
     * the first connection is still pending.
     */
    private boolean bindingInProgress = false;
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Links the activity to AudioService and reconciles playlists once the binder arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() may return null. The
            // null checks below handle that.
            audioService = (AudioService) ((LocalServiceBinder) service).service.get();

            serviceBound = true;
            updateControls();

            // A service paused on this playlist makes the time label blink at once, without
            // waiting for a state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // If the service holds a matching non-empty playlist, the activity adopts that object
            // so both share one index and state. If the service holds none, or an empty one, it is
            // given the activity's list. A different non-empty playlist on the service is left
            // alone.
            if ( playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.isSameAs(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        // isCachingEnabled always returns false, so auto-play is switched off
                        // here.
                        audioService.setAutoPlay(isCachingEnabled());
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                // An explicit AutoPlayTrack index wins over pendingExpand, and both are cleared so
                // neither fires again from refreshList.
                if ( autoPlayIndex >= 0 ) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingExpand = false;
                } else if ( pendingExpand ) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }
            updateModeIndicators();
        }
    };

    private int autoPlayIndex = -1;
    private int rotationIndex = -1;

    /**
     * playlistExpandable selects the manager-backed path. refreshNeeded keeps the refresh menu
     * item. pendingExpand asks for track 0 to start once a list arrives. progressWhenReady
     * remembers to expand the refresh action once the menu is built.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean pendingExpand;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    /**
     * The gate for most UI updates. It is false while unbound, with no playlist, or when the
     * service plays a different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A play tap does nothing until the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service and starts from its
                    // current index (0 without a playlist). startService keeps playback running
                    // after the activity unbinds in onStop.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, prev and next go to it. Otherwise only the
                // local selection moves and the rows are redrawn, and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between two states. Repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF, with a toast for each step.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives recreation and
     * guides updateControls and the receivers.
     */
    private void setTrackTitle( String title ) {
        statusText = title;

        if ( trackTitleView == null ) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText( String text ) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if ( totalTimeView == null ) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows pause and hides play only while playback is requested and the service is on this
     * playlist. Every other case shows play.
     */
    private void updatePlayPauseButtons(boolean playRequested) {
        boolean showPause = playRequested && isPlayingCurrentPlaylist();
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

    /**
     * Pulls the position once a second and reschedules itself only while the service reports
     * playing. It stops for good once onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {

                if ( seekBar != null ) {
                    int trackPosition = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known, and the label then
                    // shows 0:00.
                    if ( trackPosition != -1 ) {
                        seekBar.setProgress(trackPosition);
                        String trackCurrentTime = formatTime(trackPosition);
                        setCurrentTimeText(trackCurrentTime);
                    } else {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next tick on the UI thread after 1000
                        // ms.
                        seekBar.postDelayed(Audio625124.this.progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * One Toast is reused, so quick mode toggles replace the message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * The ringtone request that is waiting on a permission: a request code (1 to 3) and a track
     * index. -1 in both means nothing is waiting. They are cleared on denial, cancel, or
     * completion.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast( String text ) {
        if ( text != null && text.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Runs on return from the system write-settings screen. If the permission is now granted, the
     * pending ringtone request continues into the storage permission step. Otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == REQUEST_WRITE_SETTINGS_PERMISSION ) {
            if ( canWriteSettings() ) {
                if ( pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    handleRingtoneRequest(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The manager reads the playlist from its static setCurrentPlaylist slot rather than from the
     * intent, so that slot must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.action.SAVE", null, this, Audio625124_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME", "Audio625124_playlist.json");
        Audio625124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.action.LOAD", null, this, Audio625124_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME", "Audio625124_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter once, swaps the playlist into it after that, then restores the saved
     * scroll position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625124);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ( playlist != null && audioService != null) {
            // Example: with AutoPlayTrack 3 and the service stopped, track 3 starts. If the
            // service is playing anything, or is paused on this same list, nothing starts, but the
            // index is still cleared.
            if ( autoPlayIndex >= 0 ) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without an auto-play index, only a pending expand request starts track 0, under
                // the same idle-service rule.
                if ( !pendingExpand ) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
                    playTrack(0);
                }
            }
            pendingExpand = false;
        }
    }

    /**
     * The index is set on the playlist even when playback cannot start, so the row selection still
     * moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The service is told to play only when the adapter has an item at that index and the
        // service reference exists.
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the reference exists but the connection was lost, the activity binds again with
            // the play intent. onServiceConnected then finishes the setup.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Modes are stored by enum name in their own preferences file. The shuffle mode uses the key
     * PLAYLIST_MODE.
     */
    private static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev842139.app1072863.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
    }

    /**
     * Because loadRepeatMode defaults to OFF, the playlist, service and OFF fallbacks apply only
     * when no SharedPreferences object is returned. A stored string that is not a RepeatMode name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String modeText = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeText);
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode. A stored string that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            String shuffleText = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
        }
        return shuffleMode;
    }

    /**
     * Switching to SEQUENTIAL only changes the mode field, and no reordering happens in this
     * method.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
                // The rows follow the new order.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from the activity's. When
            // the two share one object, it was just shuffled above and is not shuffled twice.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                String modeText = shuffleMode.name();
                editor.putString(PREF_SHUFFLE_MODE, modeText);
                // commit writes synchronously, so the mode is on disk before the toast shows.
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * The service, the playlist, the indicator and the stored preference are all updated, in that
     * order, so each holds the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                String modeText = repeatMode.name();
                editor.putString(PREF_REPEAT_MODE, modeText);
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * ARGB tints used until applyThemeColors resolves theme colors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if ( imageButton != null ) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK is told apart by its repeat-one icon. ALL_TRACKS and OFF share an icon and differ
     * in tint. ALL_TRACKS ends with the activeColor SRC_IN filter, which replaces the
     * primary-color filter set just before.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if ( imageView != null ) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(primaryColor);
                    color = activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Reads the activity-private preferences that saveListPosition writes. With nothing stored,
     * the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if ( preferences != null ) {
            int index = preferences.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
     * player state and current index.
     */
    private void saveListPosition() {
        if ( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION ) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if ( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", index);
                    if ( playlist != null ) {
                        String stateText = playlist.playerState.name();
                        editor.putString("playerState", stateText);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        // Cleared whenever the activity pauses. onRetainCustomNonConfigurationInstance sets it
        // again when a configuration change retains this instance.
        retainedForConfigChange = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only manager-backed lists react. EXPANDED starts a new expansion and returns. SAVED reloads
     * with a one-day max age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdLoader.refresh();

            LoadStatus playlistStatus = Audio625124_PlaylistManager.readStatus(this);
            if ( playlistStatus == LoadStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( playlistStatus == LoadStatus.SAVED ) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Seeds the manager with a playlist holding only the name, id and current modes. The track
     * resource arrays go in the intent, and the result is saved after expanding.
     */
    private void expandPlaylist() {
        // The application context is used for the intent's component.
        Intent intent = new Intent("com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625124_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio625124/playlist_2";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio625124_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625124_track_files);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625124_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625124_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625124_track_types);
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.FILENAME", "Audio625124_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * If the menu is not built yet, progressWhenReady remembers the request and
     * onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        boolean waitForRefresh = true;

        if ( refreshMenuItem != null ) {
            waitForRefresh = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = waitForRefresh;
    }

    /**
     * Also clears the deferred request, so a menu built later stays collapsed.
     */
    private void hideRefreshAction() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed player-type preference applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // START binds the service with auto-create. bindingInProgress stops a second bind until
        // onStop unbinds.
        if ( !serviceBound && !bindingInProgress ) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1072863.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        }
        // bindService's return value becomes cacheBound, so a failed bind is tried again on the
        // next onStart.
        if ( !cacheBound ) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager, so they get only broadcasts sent inside
        // this process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1072863.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Shows the idle state until the audio service connects and calls updateControls again.
        updateControls();
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service switches to its shared file, merges this activity's cache file
     * into it, and then starts a CacheSyncTask to reconcile the entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalServiceBinder) service).service.get();

            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio625124_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio625124.this;
            cacheSyncTask.execute();
        }
    };

    private AudioCacheInterface pendingCacheTask;

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on every stop unless the manager is already saving or expanding.
        if ( playlistExpandable && !Audio625124_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        // Cancelling lets the background loop exit early through its isCancelled check.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingInProgress is included because bindService was already called even if no
        // connection has arrived yet.
        if ( serviceBound || bindingInProgress ) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if ( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping seekBar stops progressUpdater from rescheduling itself. The views are looked up
        // again later.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not reach a destroyed activity.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialogs managed through showDialog. Both OK and cancel on the info dialog clear
     * showingTrackInfo, so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch ( id ) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_ID_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds a fresh one and onPrepareDialog runs
                        // again.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /** Copies the trackInfo fields into the views of the track info dialog, once it exists. */
    void updateTrackInfoViews() {
        if ( trackInfoView == null ) {
            return;
        }
        TextView textView = trackInfoView.findViewById(R.id.title_text);
        if ( textView != null ) {
            String title = trackInfoTitle;
            if ( title == null || title.length() <= 0 ) {
                title = getString(R.string.track_has_no_title);
            }
            textView.setText(title);
        }

        // The five sections below follow one rule. A non-empty value shows its heading, divider
        // and text. Null or empty hides all three.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
            if ( artistHeading != null ) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if ( artistLine != null ) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if ( textView != null ) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if ( artistHeading != null ) {
                artistHeading.setVisibility(View.GONE);
            }
            if ( artistLine != null ) {
                artistLine.setVisibility(View.GONE);
            }
            if ( textView != null ) {
                textView.setVisibility(View.GONE);
            }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
            if ( albumHeading != null ) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if ( albumLine != null ) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if ( textView != null ) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if ( albumHeading != null ) {
                albumHeading.setVisibility(View.GONE);
            }
            if ( albumLine != null ) {
                albumLine.setVisibility(View.GONE);
            }
            if ( textView != null ) {
                textView.setVisibility(View.GONE);
            }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
            if ( yearHeading != null ) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if ( yearLine != null ) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if ( textView != null ) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if ( yearHeading != null ) {
                yearHeading.setVisibility(View.GONE);
            }
            if ( yearLine != null ) {
                yearLine.setVisibility(View.GONE);
            }
            if ( textView != null ) {
                textView.setVisibility(View.GONE);
            }
        }

        View stationHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View stationLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
            if ( stationHeading != null ) {
                stationHeading.setVisibility(View.VISIBLE);
            }
            if ( stationLine != null ) {
                stationLine.setVisibility(View.VISIBLE);
            }
            if ( textView != null ) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if ( stationHeading != null ) {
                stationHeading.setVisibility(View.GONE);
            }
            if ( stationLine != null ) {
                stationLine.setVisibility(View.GONE);
            }
            if ( textView != null ) {
                textView.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
            if ( descriptionHeading != null ) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if ( descriptionLine != null ) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if ( textView != null ) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // Posting the scroll lets it run after layout has measured the new text, so the
                // saved offset can be reached.
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                if ( scrollView != null ) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if ( descriptionHeading != null ) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if ( descriptionLine != null ) {
                descriptionLine.setVisibility(View.GONE);
            }
            if ( textView != null ) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /** The track info dialog opens scrolled to its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** No track-info fetch is pending any more. */
    void clearPendingState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Runs on every showDialog. For the progress dialog it starts the fetch that pendingTrackItem
     * names, using one of three paths: live stream, asset file, or any other uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ( id == DIALOG_ID_TRACK_INFO ) {
            if ( showingTrackInfo ) {
                updateTrackInfoViews();
            }
        } else if ( id == DIALOG_ID_PROGRESS ) {
            final AudioItem audioItem = pendingTrackItem;
            if ( audioItem != null ) {
                // Live streams query station info only when their uri differs from
                // lastBadHtml. Otherwise the info is shown from the playlist item with empty
                // station data.
                if ( audioItem.type.isLiveStream() ) {
                    if ( isNewHtml(audioItem.uri) ) {
                        pendingTrackItem = audioItem;
                        StationInfoTask task = new StationInfoTask(new GetInfoCallback() {
                            @Override
                            public void onStationInfoLoaded(StationInfo stationInfo) {
                                // A page that cannot be had is remembered, so it is not asked for again.
                                Dispatcher.Listener listener = new Audio625124_TrackInfoListener(Audio625124.this, audioItem);
                                // On null, onFailure runs first with code -1, and then onResult
                                // still receives the null.
                                if ( stationInfo == null ) {
                                    listener.onFailure(audioItem.uri, -1);
                                }
                                listener.onResult(stationInfo);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                        return;
                    }
                    // For a uri that matches lastBadHtml, station data is replaced by
                    // StationInfo.empty(), which fillTrackInfo turns into item-only text.
                    showTrackInfo(audioItem, StationInfo.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                MetadataListener metadataListener = new MetadataListener() {
                    @Override
                    public void onMetadataLoaded(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // Without a title tag the item's own title goes with the other tags.
                        if ( title == null || title.length() == 0 ) {
                            TrackInfo tags = new TrackInfo();
                            tags.artist = artist;
                            tags.album = album;
                            tags.year = year;
                            new Audio625124_DialogCallbackImpl(Audio625124.this, audioItem).onTrackInfo(tags);
                            return;
                        }
                        removeDialog(DIALOG_ID_PROGRESS);
                        // Station text is set empty so that section hides. The description comes
                        // from the playlist item.
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_ID_TRACK_INFO);
                    }
                };
                // Example: folder "music" and uri "a.mp3" give the asset path "music/a.mp3". An
                // empty or null folder uses the uri alone.
                if ( audioItem.isAsset() ) {
                    AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                    trackInfoTask = task;
                    try {
                        String fileName = audioItem.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch ( IOException e ) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if ( handler != null ) {
                            handler.post(new Audio625124_ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other uri has its tags read by LoadMetadataTask, which reports through the
                // same listener.
                LoadMetadataTask task = new LoadMetadataTask(metadataListener);
                trackInfoTask = task;
                task.execute(audioItem.uri);
                return;
            }
            // Nothing was requested, so the progress dialog is removed on the next message loop,
            // saying so.
            if ( handler != null ) {
                handler.post(new Audio625124_ToastErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its own icon when enabled, and removed otherwise.
        if ( shareMenuEnabled ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item reference so showRefreshAction and hideRefreshAction can expand
        // and collapse it. If progress was requested before the menu existed, it is applied now.
        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady ) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Records the pending request and then asks the user. OK opens the system write-settings
     * screen for this package, whose result comes back in onActivityResult. Cancel, negative or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int action, int id) {
        pendingPermissionType = action;
        pendingPermissionItem = id;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonPressed) {
                switch (buttonPressed) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1072863"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Below API 23 (M) there is no runtime check, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Every key here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // key is written and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private Playlist playlist;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625124_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A delayed ad load fills the same content-ad container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Codes 1 to 3 serve as the pending request type, the storage permission request code, and the
     * selector for the ringtone kind. Code 50 marks the return from the write-settings screen.
     */
    private static final int REQUEST_AUDIO_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_AUDIO_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_AUDIO_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * These flags decide which context-menu entries appear and whether their selections do
     * anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the current-time label, making it blink while paused.
     * resetTimeBlink stops it and leaves the label visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startTimeBlink() {
        if ( blinkTask != null ) {
            blinkTask.start();
        }
    }

    // Points the service at the freshly loaded playlist, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepareComparison();
                // When the service already plays the activity's list itself, no remapping is
                // done. Only the state is copied below.
                if ( !servicePlaylist.sameAs(playlist) ) {
                    // A service playing an unrelated playlist is left as it is. The method returns
                    // without copying state or handing over the new list.
                    if ( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // Example: if the service's index 4 no longer points at the item actually
                    // playing, that item is searched for in the new list, first by identity and
                    // then by uri. A match at index 7 becomes the new current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ( trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) ) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if ( playingItem != null ) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if ( trackIndex == -1 ) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is still invalid (such as -1) leaves the new list's own
                    // current index in place.
                    if ( newPlaylist.isValidIndex(trackIndex) ) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The service also receives the new list when it previously had none.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the playlist field is replaced, because the comparison needs the
                // old list. It is true when the service has no playlist or plays the current one.
                boolean playlistWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap, so the loaded list takes the user's stored
                // settings.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio625124_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null ) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // The loaded list is saved again, so the file stays in step with the modes and
                    // index just applied.
                    savePlaylist();

                    // A true playlistWasActive implies a non-null service, so the call below is
                    // covered.
                    if ( playlistWasActive ) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused ) {
                        startTimeBlink();
                    }
                }
            } else if ( "com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved playlist, so a new expansion from resources starts.
                expandPlaylist();
            } else if ( "com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same steps as the loaded case, without saving, because the expand request asked
                // the manager to save it.
                boolean playlistWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio625124_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if ( playlistWasActive ) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshAction();

            } else if ( "com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.mivorio.dev842139.app1072863.Audio625124.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app1072863.PlaylistManager.extra.STATUS");
                if ( status != null ) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // LoadStatus name.
                    LoadStatus playlistStatus = LoadStatus.valueOf(status);
                    // Only ERROR_EXPANDING collapses the refresh progress. Other statuses are
                    // ignored.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.mivorio.dev842139.app1072863.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !isPlayingCurrentPlaylist() ) {
                return;
            }
            if ( "com.mivorio.dev842139.app1072863.broadcast.STATE_CHANGED".equals(action) ) {
                String stateText = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.STATE");
                // valueOf throws for a missing or unknown state name.
                AudioService.State playerEvent = AudioService.State.valueOf(stateText);

                switch (playerEvent) {
                    // Preparing shows the new title, a pause button, a steady label and a zeroed
                    // bar. Stopped resets the bar and clears the title unless it already reads
                    // no_track. Playing calls updateControls, which restarts the once-a-second
                    // updater. Paused starts the blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change so they can show the new play
                // state.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ( "com.mivorio.dev842139.app1072863.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1072863.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
            } else if ( "com.mivorio.dev842139.app1072863.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String playingText = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.NOW_PLAYING_TEXT");

                // Example: empty text shows no_track. Non-empty text while the service is stopped
                // and the title is not no_track blanks the title instead.
                if ( playingText == null || playingText.length() == 0 ) {
                    playingText = getString(R.string.no_track);
                } else if ( audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                    playingText = "";
                }
                setTrackTitle(playingText);
            } else if ( "com.mivorio.dev842139.app1072863.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if ( "com.mivorio.dev842139.app1072863.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1072863.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Does nothing before the current-time view has been looked up, because that view is what the
     * blink toggles.
     */
    private void resetTimeBlink() {
        if ( blinkTask == null || currentTimeView == null ) {
            return;
        }

        blinkTask.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void resetSeekBar() {
        if ( seekBar == null ) {
            seekBar = findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up on every call because onStop sets the field to null.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            // Not bound, or playing another list, gives the idle state: a disabled zeroed bar, a
            // play button, 0:00 labels and the no_track title.
            if ( audioService == null || !isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if ( audioService.isTrackLoaded() ) {
                // The bar's range is the track duration, so progress, getCurrentPosition and seekTo
                // all share the units that formatTime takes as milliseconds.
                seekBar.setMax(audioService.getDuration());
                // A title already shown is kept, unless the view reference was cleared (by
                // playTrack or onStop) or it is the no_track placeholder.
                if ( trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)) ) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int trackPosition = audioService.getCurrentPosition();

                String trackCurrentTime;

                if ( trackPosition != -1 ) {
                    seekBar.setProgress(trackPosition);
                    trackCurrentTime = TimeFormat.format(trackPosition);
                } else {
                    seekBar.setProgress(0);
                    trackCurrentTime = "0:00";
                }
                setCurrentTimeText(trackCurrentTime);

                int duration = audioService.getDuration();
                // A -1 duration shows as 0:00.
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call. User drags seek only when the service plays
            // this list, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if ( fromUser && audioService != null ) {
                        if ( isPlayingCurrentPlaylist() ) {
                            audioService.seekTo(progress);
                        }

                        String currentTime = formatTime(progress);
                        setCurrentTimeText(currentTime);
                    }
                }
            });

            // This decides the button state. The label blink is left to the state broadcasts and
            // the connection callback.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. If it is missing, either a rationale dialog or the system
     * request is shown, with the ringtone request code reused as the permission code. The answer
     * then arrives in onRequestPermissionsResult. If it is already held, the ringtone is set now
     * and the pending request is cleared.
     */
    private void handleRingtoneRequest(int requestCode, int itemIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonPressed) {
                        switch (buttonPressed) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio625124.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }
        switch (requestCode) {
            case REQUEST_AUDIO_RINGTONE_PERMISSION:
                setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_AUDIO_NOTIFICATION_PERMISSION:
                setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_AUDIO_ALARM_PERMISSION:
                setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only the three RingtoneManager types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String message = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                message = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                message = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                message = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return message;
    }

    /**
     * The track comes from pendingPermissionItem, stored before the request. Both pending values
     * are cleared for every code, including unrelated ones passed to super, and a denial shows
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_AUDIO_RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_AUDIO_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_AUDIO_ALARM_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Devices with no TelephonyManager are treated as having telephony, and only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager != null ) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * The checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony (for ringtones only). Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int selectedItem, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if ( playlist != null ) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedItem)) {
                    audioItem = playlist.getItem(selectedItem);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app1072863.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if ( trackIndex < 0 ) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id encodes the track index. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ( playlist != null && playlist.isValidIndex(trackIndex) ) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ( audioItem != null ) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( ringtoneEnabled && hasTelephony() ) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled ) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            if ( audioItem != null ) {
                // Further actions come from PlaylistAdapter. The service state is passed only when
                // this exact track is current on the service's copy of this playlist, and null
                // otherwise.
                PlaylistAdapter.addTrackActions(menu, trackIndex, audioItem,
                        (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri) : null,
                        (audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) ? audioService.getState() : null);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index from onCreateTrackContextMenu. -1 marks an item that is
        // not a track action.
        int trackIndex = menuItem.getItemId();
        if ( trackIndex == -1 ) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if ( groupId == 6 ) {
            // Selecting track info only sets the pending item and opens the progress dialog.
            // onPrepareDialog starts the actual fetch.
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if ( audioItem != null ) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_ID_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone-type actions need write-settings access first and the storage permission
            // second. Each step carries the same request code and track index.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_AUDIO_RINGTONE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_AUDIO_RINGTONE_PERMISSION, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_AUDIO_NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_AUDIO_NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_AUDIO_ALARM_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_AUDIO_ALARM_PERMISSION, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int messageResId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareMessage = buildNowPlayingText(audioItem);
                            // buildNowPlayingText wraps its text in listening_to. The
                            // activity-name fallback applies only if that result has length zero.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                // Downloads the track and then auto-plays it. The play intent carries the playlist
                // id, the manager's action prefix, the title and a PendingIntent that reloads the
                // saved playlist, so the service can restore the list.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator id as request code, so one
                        // does not replace another with the same intent.
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist pendingPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev842139.app1072863.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app1072863.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYER_TYPE", 0);
                        if (pendingPlaylist != null) {
                            intent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYLIST_MANAGER_PREFIX", Audio625124_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app1072863.extra.TITLE", title);
                        }
                        Intent loaderIntent = Audio625124_PlaylistManager.createLoadIntent(this, "Audio625124_playlist.json");
                        intent.putExtra("com.mivorio.dev842139.app1072863.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loaderIntent, 0));
                        PendingIntent autoStartIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);

                        if (autoStartIntent != null) {
                            // Uses the bound cache service when there is one, and otherwise sends
                            // an equivalent DOWNLOAD intent to start it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoStartIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1072863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY_INTENT", autoStartIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev842139.app1072863.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev842139.app1072863.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service. Without one, the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop apply only when this row is the current track of the list the
                // service is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent eventIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(eventIntent);
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    Intent eventIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(eventIntent);
                }
                break;
            }
            case 18: {
                // Rewind. For the playing track the service seeks to 0 and the stored progress is
                // reset. For any other track, only the cache's stored progress is reset. Rows are
                // redrawn only if something was reset.
                boolean trackCleared = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        trackCleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        trackCleared = true;
                    }
                    if (trackCleared) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // unbound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev842139.app1072863.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app1072863.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Ids for the managed dialogs in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_PROGRESS = 3;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls only when a current item exists. Otherwise a no_current_track toast
                // shows.
                if ( playlist != null && playlist.getCurrentItem() != null ) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // A manual refresh saves the scroll position first, so refreshList can restore it
            // after expansion.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if ( playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // With a loaded track, the message is listening_to plus the now-playing text
                // (unless it is no_track), followed by the item's uri when shareable. Otherwise
                // the playlist's current item is described. Empty falls back to the activity name.
                String shareMessage = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) ) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if ( shareMessage.length() > 0 ) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false, so super.onOptionsItemSelected also receives
                // them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Station data adds the song title under the item title, separated by two line breaks, and
     * builds five lines: status, current/unique listeners, peak, max, and bitrate.
     * StationInfo.empty() is compared by reference and gives just the item title. Artist, album
     * and year are set empty so their sections hide.
     */
    private void fillTrackInfo(AudioItem audioItem, StationInfo stationInfo) {
        String shoutcastText;
        if ( stationInfo != null && stationInfo != StationInfo.empty() ) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stationInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + stationInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, stationInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, stationInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, stationInfo.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The pending state is cleared at once. The dialog swap is posted to the handler so it runs on
     * the UI thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_PROGRESS);
                    fillTrackInfo(audioItem, stationInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Null is never new.
     */
    private boolean isNewHtml( String html ) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file that exists at the
     * service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private static String formatTime(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Example: title "Song", album "Live" and artist "Band" give "Song (Live, Band)". Artist only
     * gives "Song (Band)". A shareable uri is appended after a space. Without a title the bare uri
     * is used, or "" if there is none. The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbumInfo = album != null && album.length() > 0;
                boolean hasArtistInfo = artist != null && artist.length() > 0;
                boolean hasYearInfo = year != null && year.length() > 0;
                if ( hasAlbumInfo || hasArtistInfo || hasYearInfo ) {
                    title += " (";
                    if ( hasAlbumInfo ) {
                        title += album;
                        if ( hasArtistInfo ) {
                            title += ", "+artist;
                        }
                        if ( hasYearInfo ) {
                            title += ", "+year;
                        }
                    } else {
                        if ( hasArtistInfo ) {
                            title += artist;
                            if ( hasYearInfo ) {
                                title += ", "+year;
                            }
                        } else {
                            if ( hasYearInfo ) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if ( item.hasShareableUrl() ) {
                    if ( title.length() > 0 ) {
                        title = title + " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String link = item.uri;
                if ( link != null && link.length() > 0 ) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Reconciles cache entries with the playlist on a background thread. A playable entry stays
     * playable only when online and its file exists. A non-playable DOWNLOADED entry becomes
     * playable under those conditions, or is reset to NONE otherwise. Queued downloads resume when
     * allowed. Stale PLAYING or STREAMING marks become STOPPED, and the track now playing gets
     * PLAYING, STREAMING or PAUSED. The result is true when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. The background loop reads the activity's playlist, services and
         * cache check through it.
         */
        Audio625124 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if ( currentPlaylist != null && activity.audioCacheService != null ) {
                boolean isOnline = ConnectivityChecker.isOnline();
                boolean queueEnabled = ConnectivityChecker.isDownloadAllowed();

                if ( activity.audioService != null) {
                    boolean playingCurrentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, an AudioItem.empty() placeholder stands
                    // in for the current item.
                    AudioItem playingTrack = playingCurrentTrack? activity.audioService.getCurrentItem(): AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Checking isCancelled on each item lets the cancel in onStop end the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if ( audioItem == null ) {
                            continue;
                        }

                        String audioUri = audioItem.uri;
                        boolean itemPlaying = audioItem.isSameAs(playingTrack);
                        if (activity.audioCacheService.hasFile(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                            if (cacheItem.playable) {
                                // Example: a playable entry while offline, or with its file gone,
                                // loses playable and the result becomes true.
                                if ( !(isOnline && activity.isCachedFilePresent(cacheItem.fileName)) ) {
                                    activity.audioCacheService.setPlayable(audioUri, false);
                                    result = true;
                                }
                            } else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
                                if ( isOnline && activity.isCachedFilePresent(cacheItem.fileName) ) {
                                    activity.audioCacheService.setPlayable(audioUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                }
                                result = true;
                            }

                            CacheItem.Status cacheStatus = cacheItem.status;
                            if ( queueEnabled && cacheStatus == CacheItem.Status.QUEUED ) {
                                if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ( (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                    && (!playingCurrentTrack || !itemPlaying) ) {
                                activity.audioCacheService.setStatus(audioUri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }

                        // The item being played gets its mark from the live state: STREAMING or
                        // PLAYING while playing, and PAUSED while paused.
                        if ( playingCurrentTrack && itemPlaying ) {
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() ) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.Status.PLAYING);
                                }
                                result = true;
                            } else if ( activity.audioService.isPaused() ) {
                                activity.audioCacheService.setStatus(audioUri, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the playable and DOWNLOADED rules apply.
                    // Play-state marks are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if ( audioItem == null ) {
                            continue;
                        }

                        String audioUri = audioItem.uri;
                        if (activity.audioCacheService.hasFile(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                            if (cacheItem.playable) {
                                if ( isOnline && activity.isCachedFilePresent(cacheItem.fileName) ) {
                                    continue;
                                }
                                activity.audioCacheService.setPlayable(audioUri, false);
                            } else {
                                if ( cacheItem.status != CacheItem.Status.DOWNLOADED ) {
                                    continue;
                                }
                                if ( isOnline && activity.isCachedFilePresent(cacheItem.fileName) ) {
                                    activity.audioCacheService.setPlayable(audioUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // onPostExecute runs on the UI thread. The rows are redrawn only when the task was not
            // cancelled and some entry changed.
            Boolean result = (Boolean)o;

            if ( !isCancelled() && result && activity.recyclerView != null ) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}

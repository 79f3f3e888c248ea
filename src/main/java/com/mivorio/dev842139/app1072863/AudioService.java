/*
 * Foreground music player service: PLAY, PAUSE, STOP, PREVIOUS and NEXT intents drive one
 * MediaPlayer over the current Playlist, and each change of state, text, track, position or error
 * goes out as a local broadcast. A PLAY for another playlist opens a wait: the list's load intent
 * is fired and the awaited id is kept until onPlaylistLoaded hands the list over on the main
 * thread, or the manager's failure broadcast ends the wait. The service binds AudioCacheService at
 * creation so that play can use a cached file, and the manager hooks reach it through the static
 * running field.
 */
package com.mivorio.dev842139.app1072863;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist (assets, files and URLs) with MediaPlayer, advancing by the
 * playlist's repeat and shuffle modes, and tells the screens what it does through local broadcasts.
 * A PLAY intent for a playlist it does not hold fires the intent that loads it, and plays once the
 * playlist manager hands the list over; the manager's NOT_LOADED or ERROR ends the wait. A track the
 * download cache holds plays from its file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a loaded
     * track.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, extra and broadcast name below.
     */
    private static final String P = "com.mivorio.dev842139.app1072863.";
    static final String ACTION_START = P + "audio.action.START";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    /**
     * A PendingIntent that makes a playlist manager load the list.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Prefix of that manager's broadcasts; the wait listens for its broadcast.PLAYLIST_NOT_LOADED
     * and broadcast.ERROR.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, which the playlist managers' hooks reach. */
    private static AudioService running;

    /** Where the next track starts, in ms; the screens reset it when they hand over a list. */
    public int resumePosition;
    /**
     * Set when a wait starts or a screen asks for it; setPlaylist uses it once, and a failed wait
     * clears it.
     */
    private boolean autoPlay;
    /**
     * Non-null only while a wait is open; onPlaylistLoaded accepts only a list with this id.
     */
    private String awaitedPlaylistId;
    /**
     * This is -1 when no list was held at the request, and currentOrFirst then picks the track
     * once the list arrives.
     */
    private int awaitedTrack;
    /** The last PLAY that waited for its list; when the wait ended in vain, an expansion of that list sends it once more. */
    private Intent awaitedRequest;
    /** Hears the awaited list's manager while the service waits. */
    private BroadcastReceiver managerReceiver;
    /**
     * Null until the binding connects, or after it drops; play then skips the cache and streams.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            cacheService = (AudioCacheService) ((LocalServiceBinder) boundService).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };
    /**
     * True only when the track's source is its uri itself, not an asset or a cached file.
     */
    private boolean streaming;
    private Playlist playlist;
    /**
     * A new player is made for each track, and this is null once released.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private String nowPlayingText = "";

    /**
     * A playlist manager loaded a playlist (on its worker thread): on the main thread, a service
     * waiting for it takes it and plays.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread, where intents and player callbacks also run, so the wait's
        // fields are never changed concurrently.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Lists with other ids, or lists arriving when no wait is open, are ignored.
                if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                    // The awaited track is set before setPlaylist, which plays the current track
                    // or the first one.
                    playlist.setCurrentIndex(service.awaitedTrack);
                    service.stopWaiting();
                    // Cleared so that a later expansion of this list does not send the request
                    // again.
                    service.awaitedRequest = null;
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist into the given one. The service keeps the list it
     * plays: the screen that asked for the expansion hands the new list over itself. When a
     * PLAY waited in vain for this list, its load intent is sent once more, and the manager runs it
     * after saving the new list.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                Intent request = service == null ? null : service.awaitedRequest;
                // A request with no open wait means the wait ended in vain, and the expanded list
                // must carry the id that request asked for.
                if (request != null && service.awaitedPlaylistId == null && playlist != null
                        && playlist.id != null && playlist.id.equals(request.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    // Cleared before the resend, and awaitPlaylist never stores it again, so a
                    // second failure brings no further resend.
                    service.awaitedRequest = null;
                    service.awaitPlaylist(request, service.awaitedTrack);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that hooks posted later find this instance.
        running = this;
        // Notification channels exist from API 26, and a notification needs one there.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // BIND_AUTO_CREATE starts the cache service if needed, and the connection fills
        // cacheService later.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this instance.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The index is -1 when the intent names no track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlist != null && !playlist.isValidIndex(index)) {
                // No track named: the current one, or the first.
                index = currentOrFirst(playlist);
            }
            // A PLAY naming a list other than the held one waits for that list; for example, when
            // holding list A, a PLAY for B leaves A playing until B arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitedRequest = intent;
                awaitPlaylist(intent, index);
            } else if (state == State.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                // A paused track resumes only when the same index is asked for; any other PLAY
                // restarts the track from the start, or from resumePosition.
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // If previous or next returns false, playback stays as it is.
            if (playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            if (playlist.next(Playlist.Advance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /** The current track when it is valid, else the first. */
    private static int currentOrFirst(Playlist playlist) {
        return playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
    }

    private void awaitPlaylist(final Intent request, int index) {
        // Any earlier wait and its receiver are dropped first, so only one wait is ever open.
        stopWaiting();
        awaitedPlaylistId = request.getStringExtra(EXTRA_PLAYLIST_ID);
        awaitedTrack = index;
        // The list starts playing by itself when it arrives.
        autoPlay = true;
        String title = request.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The title shows as the now-playing text while the list loads.
            setNowPlayingText(title);
        }
        String prefix = request.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Either failure broadcast ends the wait with this request's title.
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    endWait(request.getStringExtra(EXTRA_TITLE));
                }
            };
            // Registered before the load intent is sent, so a failure reported right away is
            // heard.
            LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        }
        try {
            PendingIntent loadIntent = request.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent is reported, but the wait stays open.
            broadcastError(e.toString());
        }
    }

    private void stopWaiting() {
        // awaitedRequest and autoPlay are left for the caller to settle.
        awaitedPlaylistId = null;
        if (managerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /** The manager could not give the awaited list: nothing starts by itself, the text is again what plays. */
    private void endWait(String title) {
        stopWaiting();
        autoPlay = false;
        AudioItem item = getCurrentItem();
        // Restores the text the wait replaced: the current track's title, or empty when stopped.
        setNowPlayingText(state == State.Stopped || item == null ? "" : item.title);
        broadcastError(getString(R.string.error_playing_track, title == null ? "" : title));
    }

    @Override
    public void onDestroy() {
        stopWaiting();
        unbindService(cacheConnection);
        releasePlayer();
        // running is cleared only if it still refers to this instance.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list; when auto-play is on, plays its current track. */
    public void setPlaylist(Playlist playlist) {
        // The list is taken even while another one plays; the old player keeps going until the
        // next play.
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            // Cleared before play so that a list handed over again does not restart playback.
            autoPlay = false;
            play(currentOrFirst(playlist));
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing a track straight from the web. */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    /** The position in ms, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        // player is set in both of these states, since play makes it before Preparing and stop
        // releases it together with setting Stopped.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when it is unknown (no track, or a live stream). */
    public int getDuration() {
        AudioItem item = getCurrentItem();
        return isTrackLoaded() && item != null && !item.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            player.seekTo(position);
            // Screens hear the new position through POSITION_CHANGED; a seek with no track loaded
            // is dropped without a broadcast.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list the mode is OFF; a new list brings its own mode.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored in the list, so the mode goes with it when the list is replaced.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void play(int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        // With no list, or no item at that index, nothing changes.
        if (item == null) {
            return;
        }
        // Set first, so the current item is the failing one if the source cannot be opened.
        playlist.setCurrentIndex(index);
        // The old player is released before the new one exists, so only one player holds audio at
        // a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A track that the download cache holds plays from its file.
        String cached = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getFilePath(item.uri) : null;
        streaming = false;
        try {
            if (item.isAsset()) {
                // For example, folder music and uri a.mp3 open music/a.mp3; with no folder, the
                // uri is the asset path.
                String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cached != null && new File(cached).exists()) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Any source failure stops the player and reports the track's title, and no
            // TRACK_CHANGED is sent.
            stop();
            broadcastError(getString(R.string.error_playing_track, item.title));
            return;
        }
        // TRACK_CHANGED and the new text go out before Preparing, so screens already have the new
        // track when the state changes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        setState(State.Preparing);
        // Preparation is asynchronous, and onPrepared or onError follows on this thread.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resumePosition applies to one preparation only and then resets to 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same index; otherwise the list's next decides, and if there is no
        // next track, playback stops.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist.next(Playlist.Advance.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The item is read before stop, for use in the error text.
        AudioItem item = getCurrentItem();
        stop();
        broadcastError(getString(R.string.error_playing_track, item == null ? "" : item.title));
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not follow.
        return true;
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Reached only from the Paused state, where player is set.
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        // The list and its current index are kept, so a later PLAY with no index restarts that
        // track.
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // The list also carries the state, for whoever holds it.
            playlist.playerState = state;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(P + "extra.STATE", state.name()).putExtra(P + "extra.PLAYER_TYPE", 0));
        if (state == State.Playing || state == State.Paused) {
            // The notification is rebuilt on each change to Playing or Paused; Preparing leaves
            // the foreground status as it was.
            startForeground(R.id.audio_player_notification, notification());
        } else if (state == State.Stopped) {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        // null becomes an empty string, so getNowPlayingText never returns null.
        nowPlayingText = text == null ? "" : text;
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** What is playing; a tap reopens the screen that owns the playlist (its id is that screen's class). */
    private android.app.Notification notification() {
        // playlist is set in Playing and Paused, the only states that build this notification.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.listening_to, nowPlayingText))
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(state == State.Playing)
                .build();
    }
}

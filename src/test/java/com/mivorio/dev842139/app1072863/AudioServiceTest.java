/*
 * Drives AudioService under Robolectric through start intents, shadow player callbacks and direct
 * calls, and checks its state, its local broadcasts and its foreground notification. Each test
 * starts from Host.start, which clears static state and creates the service with its binders.
 * setUp then keeps the shadow of the latest player in player and appends every matching broadcast
 * to broadcasts. send delivers one command and idles the main looper so that posted work and
 * broadcasts land before the asserts. screenPlaylist builds the same playlist the Audio625126
 * screen builds, and most tests hand it to the service directly.
 */
package com.mivorio.dev842139.app1072863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and class name the tests build; P + "Audio625126" is compared
     * with a component class name, so P must be the app's package followed by a dot.
     */
    private static final String P = "com.mivorio.dev842139.app1072863.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by Host.listen in arrival order; several tests read the last one or two entries, so
     * that order matters.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Shadow of the most recently created MediaPlayer; invokeCompletionListener on it acts as the
     * end of the current track.
     */
    private ShadowMediaPlayer player;
    private ServiceController<AudioService> controller;
    private AudioService service;

    /** Audio625126's playlist, as the screen builds it from its arrays. */
    static Playlist screenPlaylist(Context context) {
        // The id set here is the string the notification's target class and getPlaylist().id are
        // later compared with.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio625126/playlist_4";
        expander.id = P + "Audio625126";
        // The four arrays are read in parallel as each track's file, title, description and type;
        // build returns the finished Playlist.
        return expander.addTracks(context, R.array.Audio625126_track_files, R.array.Audio625126_track_titles,
                R.array.Audio625126_track_descriptions, R.array.Audio625126_track_types).build();
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Set before any player exists, so player always follows the newest one the service makes.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        Host.listen(broadcasts, P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        controller = Host.audio;
        service = controller.get();
        // Drops start requests made while the services were created, so Host.runStartedServices
        // later runs only what a test triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative track sends no index, leaving the service to pick the track; pause, stop,
        // next and previous use -1.
        if (track >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Without this idle, work the service posts, such as state broadcasts and completions,
        // would not have run when the asserts read it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsATrackAndItsNotificationReopensTheScreen() {
        service.setPlaylist(screenPlaylist(context));
        send(service.getPlayAction(), 1);
        List<String> states = new ArrayList<>();
        // Only broadcasts that carry the state extra are kept, so position or track broadcasts in
        // between cannot break the expected Preparing-then-Playing order.
        for (Intent b : broadcasts) {
            if (b.hasExtra(P + "extra.STATE")) {
                states.add(b.getStringExtra(P + "extra.STATE"));
            }
        }
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("Tone", service.getNowPlayingText());
        // 3000 is the length Host.start gives every media source.
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());

        // The content intent of the last foreground notification must open the screen named by the
        // playlist id and mark that it came from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio625126", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesStopsAndSeeks() {
        service.setPlaylist(screenPlaylist(context));
        send(service.getPlayAction(), 0);
        service.seekTo(1200);
        ShadowLooper.idleMainLooper();
        assertEquals(1200, service.getCurrentPosition());
        // The seek is confirmed by the newest broadcast, which must carry the position.
        assertEquals(1200, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", 0));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing the current track after a pause resumes where it stopped rather than restarting,
        // so the position stays 1200.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(1200, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the position reads -1 and the service has left the foreground.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previousAndNextFollowTheRepeatMode() {
        Playlist playlist = screenPlaylist(context);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        // A streamed track reports -1 for its duration.
        assertEquals(-1, service.getDuration());
        send(service.getNextAction(), -1);
        // With repeat off, next on the last track keeps the index at 3; with ALL_TRACKS it wraps
        // from 3 to 0, and previous wraps from 0 back to 3.
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same index on completion; after switching to OFF, completing the
        // last track stops playback.
        player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 1);
        AudioItem current = service.getCurrentItem();
        // Shuffling keeps the playing item current; indices from then on refer to the shuffled
        // order, so completing index 1 moves to getItem(2), and playerState mirrors the service's
        // state.
        playlist.shuffle();
        assertEquals(current, service.getCurrentItem());
        send(service.getPlayAction(), 1);
        player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(playlist.getItem(2), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, playlist.playerState);
    }

    @Test
    public void aPlayIntentLoadsItsPlaylistFirstThenPlays() throws Exception {
        // Saves the playlist first so that the manager's load has a file to read.
        new Playlist.PlaylistLoader(screenPlaylist(context)).save(context, "Audio625126_playlist.json");
        Intent load = Audio625126_PlaylistManager.createLoadIntent(context, "Audio625126_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", P + "Audio625126")
                .putExtra(P + "extra.TITLE", "Song")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // The intent names a playlist the service does not hold yet, so it only shows the intent's
        // title until the load intent's answer arrives.
        assertNull(service.getPlaylist());
        assertEquals("Song", service.getNowPlayingText());

        // The manager loads it on its worker thread and hands it over; the player is made on the
        // main thread, whose looper outlives the manager's.
        final Thread[] madeOn = new Thread[1];
        // Replaces setUp's listener, so player is not updated for the rest of this test.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> madeOn[0] = Thread.currentThread());
        // Runs the load service the PendingIntent starts, then the hand-over; afterwards index 2
        // from the play intent is current and playing.
        Host.settle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(android.os.Looper.getMainLooper().getThread(), madeOn[0]);
    }

    @Test
    public void aWaitThatTheManagerCannotAnswerEndsWithAnError() throws Exception {
        // Playing Audio625126's track 1 first gives the failed wait an earlier list and title to
        // fall back on.
        service.setPlaylist(screenPlaylist(context));
        send(service.getPlayAction(), 1);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYLIST_ID", P + "Audio625125")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio625125_PlaylistManager.getActionPrefix()).putExtra(P + "extra.TITLE", "Song")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, Audio625125_PlaylistManager.createLoadIntent(context, "none.json"), 0));
        controller.withIntent(play).startCommand(0, 1);
        Host.settle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        // The wait ends with an ERROR broadcast naming the requested title, while the earlier
        // playlist and now-playing text stay in place.
        assertEquals(context.getString(R.string.error_playing_track, "Song"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(P + "Audio625126", service.getPlaylist().id);
        // Nothing starts by itself at the next hand-over.
        send(service.getStopAction(), -1);
        service.setPlaylist(screenPlaylist(context));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayWhileAnotherListPlaysPlaysOnceTheScreenHasBuiltItsList() throws Exception {
        // Audio625125's screen starts playing its own list first, so the later request has to
        // replace a playing playlist.
        Audio625125 playing = Robolectric.buildActivity(Audio625125.class).setup().get();
        Host.settle();
        playing.findViewById(R.id.play).performClick();
        Host.settle();
        assertEquals(P + "Audio625125", service.getPlaylist().id);
        Audio625126 screen = Robolectric.buildActivity(Audio625126.class).setup().get();
        Host.settle();
        // The screen's saved list is gone: its manager cannot load it, and the screen builds it again.
        context.deleteFile("Audio625126_playlist.json");
        screen.onContextItemSelected(AudioScreensTest.item(AudioScreensTest.contextMenu(screen, screen, 2), 11));
        // Settles up to 200 times, stopping as soon as Audio625126's list is playing, because the
        // rebuild and the hand-over take an unknown number of rounds.
        for (int tries = 0; tries < 200 && !(service.isPlaying() && service.getPlaylist().id.equals(P + "Audio625126")); tries++) {
            Host.settle();
        }
        assertEquals("Song", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWithNoValidTrackStartsTheFirst() {
        Playlist playlist = screenPlaylist(context);
        // An index past the end counts as no valid track.
        playlist.setCurrentIndex(99);
        service.setPlaylist(playlist);
        // A play with no index then falls back to the first track.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        // Preparing this source throws; track 2 is expected to use it, since the error names its
        // title "Song".
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18642/tracks/song.wav"), new IOException("gone"));
        service.setPlaylist(screenPlaylist(context));
        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        // Stopped first, so that the screens keep the message.
        assertEquals("Stopped", broadcasts.get(broadcasts.size() - 2).getStringExtra(P + "extra.STATE"));
        // The ERROR broadcast comes last, right after the Stopped state, and carries the message
        // built from the track's title.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(context.getString(R.string.error_playing_track, "Song"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}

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
    private static final String P = "com.mivorio.dev842139.app1072863.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ShadowMediaPlayer player;
    private ServiceController<AudioService> controller;
    private AudioService service;

    /** Audio625126's playlist, as the screen builds it from its arrays. */
    static Playlist screenPlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio625126/playlist_4";
        expander.id = P + "Audio625126";
        return expander.addTracks(context, R.array.Audio625126_track_files, R.array.Audio625126_track_titles,
                R.array.Audio625126_track_descriptions, R.array.Audio625126_track_types).build();
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        Host.listen(broadcasts, P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (track >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        }
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsATrackAndItsNotificationReopensTheScreen() {
        service.setPlaylist(screenPlaylist(context));
        send(service.getPlayAction(), 1);
        List<String> states = new ArrayList<>();
        for (Intent b : broadcasts) {
            if (b.hasExtra(P + "extra.STATE")) {
                states.add(b.getStringExtra(P + "extra.STATE"));
            }
        }
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());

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
        assertEquals(1200, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", 0));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(1200, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previousAndNextFollowTheRepeatMode() {
        Playlist playlist = screenPlaylist(context);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        send(service.getNextAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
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
        playlist.shuffle();
        assertEquals(current, service.getCurrentItem());
        send(service.getPlayAction(), 1);
        player.invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals(playlist.getItem(2), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, playlist.playerState);
    }

    @Test
    public void aPlayIntentLoadsItsPlaylistFirstThenPlays() throws IOException {
        new Playlist.PlaylistLoader(screenPlaylist(context)).save(context, "Audio625126_playlist.json");
        Intent load = Audio625126_PlaylistManager.createLoadIntent(context, "Audio625126_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", P + "Audio625126")
                .putExtra(P + "extra.TITLE", "Song")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        assertNull(service.getPlaylist());
        assertEquals("Song", service.getNowPlayingText());

        Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());
        Audio625126_PlaylistManager manager = Robolectric.buildService(Audio625126_PlaylistManager.class).create().get();
        manager.onHandleIntent(fired);
        ShadowLooper.idleMainLooper();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18642/tracks/song.wav"), new IOException("gone"));
        service.setPlaylist(screenPlaylist(context));
        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 2);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(context.getString(R.string.error_playing_track, "Song"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}

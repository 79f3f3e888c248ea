/*
 * Parameterized Robolectric tests run the same checks on four audio screens. Each row gives the
 * screen class, its first track's asset path, the playlist position of a downloadable track with
 * that track's title, and the live stream's title, or null when the screen has no stream. open
 * builds a screen through its ActivityController and lays out its RecyclerView at 480 by 2000 px
 * so that rows exist as child views. contextMenu builds a track's menu by calling the screen's
 * onCreateTrackContextMenu on a proxy ContextMenu backed by a RoboMenu. Menu items are found by
 * group id, which selects the action: 1 to 3 set the ringtone, notification and alarm sound, 4
 * shares, 6 shows info, and 11 to 19 are download and player actions. Host.settle follows each
 * action before anything is asserted.
 */
package com.mivorio.dev842139.app1072863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    static final String P = "com.mivorio.dev842139.app1072863.";
    private final Class<? extends MivorioActivity> type;
    private final String asset, downloadTitle, stream;
    /**
     * A playlist position, not a flag; the track there must be downloadable.
     */
    private final int download;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;

    /** Each screen with its content: the first track (an asset), a downloadable track and its title, the live stream's title. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static java.util.Collection<Object[]> screens() {
        // Audio625125 has no stream, so the stream checks below are skipped for it.
        return java.util.Arrays.asList(new Object[][] {
                {Audio625123.class, "Audio625123/chime.wav", 1, "Episode 1", "Local Radio"},
                {Audio625124.class, "Audio625124/tone.wav", 1, "Song", "Local Radio"},
                {Audio625125.class, "Audio625125/tone.wav", 3, "Song", null},
                {Audio625126.class, "Audio625126/chime.wav", 2, "Song", "Local Radio"}});
    }

    public AudioScreensTest(Class<? extends MivorioActivity> type, String asset, int download, String downloadTitle, String stream) {
        this.type = type;
        this.asset = asset;
        this.download = download;
        this.downloadTitle = downloadTitle;
        this.stream = stream;
    }

    private int indexOf(String title) {
        // The scan ends where track returns null, which the loop takes as the end of the playlist;
        // -1 when no title matches.
        for (int i = 0; track(i) != null; i++) {
            if (track(i).title.equals(title)) {
                return i;
            }
        }
        return -1;
    }

    private PlaylistAdapter.OnTrackMenuListener menus() {
        // Every screen type must implement the listener, or this cast throws.
        return (PlaylistAdapter.OnTrackMenuListener) screen;
    }

    private AudioItem track(int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private MivorioActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        Host.settle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An explicit measure and layout at a fixed size gives the RecyclerView room to bind its
        // rows, so getChildAt finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return screen;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The track's context menu, as a long press builds it. */
    static Menu contextMenu(PlaylistAdapter.OnTrackMenuListener screen, android.content.Context context, int position) {
        final RoboMenu menu = new RoboMenu(context);
        // ContextMenu's setHeader methods do not exist on RoboMenu, a plain Menu, so the proxy
        // returns itself for them to allow chaining and forwards every other call to the RoboMenu.
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args));
        screen.onCreateTrackContextMenu(contextMenu, position);
        return menu;
    }

    static MenuItem item(Menu menu, int group) {
        // Returns the first item in the group, or null when the menu lacks that action for the
        // track.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }


    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private void select(int group, int position) throws Exception {
        MenuItem item = item(contextMenu(menus(), screen, position), group);
        // Fails with the group's number when the track's menu lacks it.
        assertNotNull("group " + group, item);
        screen.onContextItemSelected(item);
        Host.settle();
    }

    @Test
    public void theControlsPlayPauseStopAndMoveBetweenTracks() throws Exception {
        open(null);
        AudioService audio = Host.audio.get();
        click(R.id.play);
        assertEquals(track(0).title, text(screen, R.id.track_title));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // While paused the time blinks.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // 600 ms of looper time is enough for the blink to have hidden the time view.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals(track(1).title, text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals(track(0).title, text(screen, R.id.track_title));
        // Stop is an options item, not a button; afterwards the title view is empty.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        Host.settle();
        assertTrue(audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void theSeekBarMovesThePlayer() throws Exception {
        open(null);
        click(R.id.play);
        android.widget.SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly as a drag by the user (fromUser true) to 1500 ms; the time
        // reads 0:01 because the formatter drops the half second.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        Host.settle();
        assertEquals(1500, Host.audio.get().getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        open(null);
        click(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audio.get().getShuffleMode());
        // The rows show the new order, and a tapped row plays the track it shows.
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Shuffling reorders the adapter, so the rows are laid out again before they are compared
        // with track(i).
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(track(i).title, ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Row 1 plays the track the adapter now holds at position 1, not the track that was
        // originally second.
        list.getChildAt(1).performClick();
        Host.settle();
        assertEquals(track(1).title, Host.audio.get().getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.audio.get().getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audio.get().getRepeatMode());
        // The drawable's source resource shows which repeat icon the button now displays.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audio.get().getRepeatMode());
        // From ALL_TRACKS the button turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() throws Exception {
        open(null);
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) screen.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies write-settings access, so choosing a sound first starts the
        // permission steps.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        // Group 1 (ringtone) on track 0.
        select(1, 0);
        // First the user is asked to let the app change system settings.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // The settings screen's result arrives after the mode was switched to allowed, so the
        // screen moves on to the storage permission.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        // Then for storage.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result carries request code 1 and grant result 0, PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        Intent ringtone = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        // The service gets the asset path without its screen folder, plus that folder as the
        // screen's simple class name: Audio625123/chime.wav gives chime.wav and Audio625123.
        assertEquals(asset.substring(asset.indexOf('/') + 1), ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(type.getSimpleName(), ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(android.media.RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));

        // Once both permissions are held, a choice starts the service at once: group 2
        // (notification) on track 1, then group 3 (alarm) on the downloadable track.
        screen.onContextItemSelected(item(contextMenu(menus(), screen, 1), 2));
        assertEquals(android.media.RingtoneManager.TYPE_NOTIFICATION, shadowOf(screen.getApplication()).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        screen.onContextItemSelected(item(contextMenu(menus(), screen, download), 3));
        assertEquals(android.media.RingtoneManager.TYPE_ALARM, shadowOf(screen.getApplication()).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));

        // A live stream cannot be a sound, nor can anything without storage.
        if (stream != null) {
            select(3, indexOf(stream));
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        // Even with permission granted, unmounted storage only produces a toast, and no service
        // starts.
        select(2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
        // A bare item with group 4 did not come from a track's context menu, and the screen
        // answers with the could-not-get-selected-item toast.
        org.robolectric.fakes.RoboMenuItem missing = new org.robolectric.fakes.RoboMenuItem(9);
        missing.setGroupId(4);
        screen.onContextItemSelected(missing);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open(null);
        // Sharing a track sends text that starts with listening_to and contains the track's url;
        // the Share options item sends only listening_to for the playing track.
        select(4, download);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, downloadTitle)));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(track(download).uri));

        click(R.id.play);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, track(0).title), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The info dialog once the fetch behind the progress dialog has ended (it runs in the background). */
    private String infoDialogText(int id) throws Exception {
        // Settles up to 100 times while the latest dialog is still the progress dialog, then reads
        // the info dialog that replaced it; a hidden field reads as null.
        for (int tries = 0; tries < 100 && org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog; tries++) {
            Host.settle();
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTheInfoOfAnAssetAUrlTrackAndALiveStream() throws Exception {
        // The asset is tagged before the screen opens and the URL track after, because its uri
        // comes from the list; the third value is the artist and the fourth the year.
        Host.tag(asset, "Chime Tag", "Sounds", "Synth", "2026");
        open(null);
        Host.tag(track(download).uri, "Song Tag", "Songs", "Singer", "2025");
        select(6, 0);
        assertTrue(infoDialogText(R.id.title_text).endsWith("Chime Tag"));
        if (type != Audio625123.class) {
            // Audio625123 shows the title tag only (as a result object's song title).
            assertEquals("Synth", infoDialogText(R.id.artist_text));
            assertEquals("2026", infoDialogText(R.id.year_text));
        }
        assertEquals(track(0).description, infoDialogText(R.id.description_text));
        // Android prepares a managed dialog at every show; Robolectric only when it creates it.
        screen.removeDialog(2);

        select(6, download);
        assertTrue(infoDialogText(R.id.title_text).endsWith("Song Tag"));
        screen.removeDialog(2);

        if (stream != null) {
            select(6, indexOf(stream));
            // A stream's title line is the stream's name, a blank line, then station and song from
            // the status page; the status text shows 3 and 5 listeners, and the artist row is
            // hidden.
            assertEquals(stream + System.lineSeparator() + System.lineSeparator() + "Local Radio - Evening Song", infoDialogText(R.id.title_text));
            assertTrue(infoDialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 5)));
            assertNull(infoDialogText(R.id.artist_text));
        }

        // Turned while an asset's info is fetched, the screen comes back with its list and the info.
        screen.removeDialog(2);
        // Group 6 on track 0 starts a fetch; the state is saved while its progress dialog shows.
        screen.onContextItemSelected(item(contextMenu(menus(), screen, 0), 6));
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state);
        // What Android keeps of the showing progress dialog (Robolectric keeps no managed dialog).
        android.os.Bundle dialogs = new android.os.Bundle();
        // Id 3 is the progress dialog, the one the saved state claims was showing.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new android.os.Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // setup(state) passes the bundle to the rebuilt screen as if after a rotation.
        controller = Robolectric.buildActivity(type).setup(state);
        screen = controller.get();
        String description = infoDialogText(R.id.description_text);
        Host.settle();
        assertEquals(track(0).description, description);
    }

    @Test
    public void downloadsAndPlaysQueuesCancelsRewindsAndDeletesATrack() throws Exception {
        open(null);
        String url = track(download).uri;
        Menu menu = contextMenu(menus(), screen, download);
        // The downloadable track offers group 12 (queue a download); the asset at position 0
        // offers no group 11.
        assertNotNull(item(menu, 12));
        assertNull(item(contextMenu(menus(), screen, 0), 11));

        // The create listener captures each new player's shadow so its data source can be checked;
        // the one-element array lets the lambda assign it.
        final org.robolectric.shadows.ShadowMediaPlayer[] player = new org.robolectric.shadows.ShadowMediaPlayer[1];
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        select(11, download);
        // Up to 200 settles while the download finishes and playback starts.
        for (int tries = 0; tries < 200 && !Host.audio.get().isPlaying(); tries++) {
            Host.settle();
        }
        assertEquals(downloadTitle, Host.audio.get().getCurrentItem().title);
        assertTrue(Host.cache.get().isCached(url));
        // The downloaded track plays from the cache.
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(Host.cache.get().getFilePath(url)), player[0].getDataSource());
        assertFalse(Host.audio.get().isStreaming());
        Menu playing = contextMenu(menus(), screen, download);
        assertNotNull(item(playing, 19));
        assertNotNull(item(playing, 16));
        // Group 18 moves the position back from 1000 ms.
        Host.audio.get().seekTo(1000);
        select(18, download);
        assertTrue(Host.audio.get().getCurrentPosition() < 1000);

        // Group 19 deletes the cached file; the loop settles until isCached turns false.
        select(19, download);
        for (int tries = 0; tries < 200 && Host.cache.get().isCached(url); tries++) {
            Host.settle();
        }
        assertFalse(Host.cache.get().isCached(url));

        // With another download under way, group 12 leaves this track QUEUED, so group 13 has
        // something to cancel.
        Host.cache.get().download("http://localhost:18642/tracks/other.wav");
        screen.onContextItemSelected(item(contextMenu(menus(), screen, download), 12));
        assertEquals(CacheItem.Status.QUEUED, Host.cache.get().getItem(url).status);
        screen.onContextItemSelected(item(contextMenu(menus(), screen, download), 13));
        Intent cancel = null;
        // Drains the queue of started services; the last one started must be the cancel.
        for (Intent started; (started = shadowOf(screen.getApplication()).getNextStartedService()) != null; ) {
            cancel = started;
        }
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
    }

    @Test
    public void goToCurrentTrackAndRememberedScroll() throws Exception {
        open(null);
        // With nothing playing the item only shows a toast, the single toast counted below.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // With the last track playing, the item brings its row into view.
        RecyclerView list = screen.findViewById(R.id.recycler);
        int last = list.getAdapter().getItemCount() - 1;
        list.getChildAt(last).performClick();
        Host.settle();
        // A list 200 px tall shows only the first rows, so the last track stays off screen until
        // the menu item scrolls to it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
        assertEquals(0, ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
        assertEquals(last, ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals(1, ShadowToast.shownToastCount());
        controller.pause();
        // Pausing stores the remembered position under listIndex in the screen's preferences;
        // after the scroll that is the last index.
        assertEquals(list.getAdapter().getItemCount() - 1, screen.getPreferences(android.content.Context.MODE_PRIVATE).getInt("listIndex", -1));
        // The next start of the screen comes back to it.
        controller.stop().destroy();
        RecyclerView again = Robolectric.buildActivity(type).setup().get().findViewById(R.id.recycler);
        Host.settle();
        again.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        again.layout(0, 0, 480, 200);
        // The new screen restores a scroll position below the top.
        assertTrue(((android.support.v7.widget.LinearLayoutManager) again.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void comingBackAfterTheTrackAdvancedKeepsThePlayingTrackCurrent() throws Exception {
        open(null);
        click(R.id.play);
        controller.pause().stop().destroy();
        Host.settle();
        // The player moves on while the screen is away; the screen then loads its saved copy of the list.
        Host.audio.withIntent(new Intent(Host.audio.get().getNextAction(), null, screen, AudioService.class)).startCommand(0, 1);
        Host.settle();
        open(null);
        // The reopened screen keeps track 1 current, both as the current item and as the playlist
        // index.
        assertEquals(track(1).title, Host.audio.get().getCurrentItem().title);
        assertEquals(1, Host.audio.get().getPlaylist().getCurrentIndex());
    }

    @Test
    public void showsThePlaylistAndPlaysATappedTrack() throws Exception {
        open(null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // At least three rows, for the checks on rows 0 and 1.
        assertTrue(list.getAdapter().getItemCount() >= 3);
        assertEquals(track(0).title, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        // The controls take the toolbar's colours.
        assertEquals(screen.getResources().getColor(R.color.primary), ((android.graphics.drawable.ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(android.graphics.Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());

        list.getChildAt(1).performClick();
        Host.settle();
        assertTrue(Host.audio.get().isPlaying());
        assertEquals(track(1).title, text(screen, R.id.track_title));
        // 0:03 is track 1's length in m:ss.
        assertEquals("0:03", text(screen, R.id.time_total));
        // The tapped row's state text changes to Playing.
        assertEquals("Playing", ((TextView) list.getChildAt(1).findViewById(R.id.row_state)).getText().toString());
    }
}

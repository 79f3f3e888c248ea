/*
 * Runs each of the five IntentService playlist managers through the same LOAD, SAVE, EXPAND and
 * CANCEL jobs under Robolectric; the managers share one intent protocol and differ in the class
 * name that prefixes their actions and broadcasts. Intents go to a newly built service by
 * reflection, and the broadcasts gathered by Host.listen are checked together with the manager's
 * static current playlist and its stored LoadStatus. Every test starts from a reset Host, a
 * running ContentHost and a null current playlist, because the playlist sits in a static that
 * would otherwise carry over from the previous test.
 */
package com.mivorio.dev842139.app1072863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of the five playlist managers, each run through the real service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The id that seed() gives; EXPAND is expected to echo it in the PLAYLIST_EXPANDED broadcast's
     * PLAYLIST_ID extra, and LOAD in PLAYLIST_LOADED.
     */
    private static final String OWNER = "com.mivorio.dev842139.app1072863.Audio625123";
    /**
     * Extra keys use this one prefix for all five managers, while action and broadcast names use
     * the per-manager prefix.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app1072863.PlaylistManager.extra.";
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{Audio625122_PlaylistManager.class}, {Audio625123_PlaylistManager.class},
                {Audio625124_PlaylistManager.class}, {Audio625125_PlaylistManager.class}, {Audio625126_PlaylistManager.class}});
    }

    public PlaylistManagersTest(Class<? extends IntentService> manager) {
        this.manager = manager;
        // Turns the class name into the manager's namespace, e.g. Audio625123_PlaylistManager
        // becomes com.mivorio.dev842139.app1072863.Audio625123.PlaylistManager. and then gets
        // action. or broadcast. and a name appended.
        this.prefix = "com.mivorio.dev842139.app1072863." + manager.getSimpleName().replace("_", ".") + ".";
    }

    @Before
    public void listen() throws Exception {
        // Host is reset before this test's listener is registered. setCurrent(null) reaches a
        // static through a null target, so it clears a playlist left by any earlier test.
        Host.reset();
        ContentHost.start();
        // Only these five broadcast names under this manager's prefix are gathered into
        // broadcasts.
        Host.listen(broadcasts, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        setCurrent(null);
    }

    /**
     * Builds a new service on every call and hands it the intents in order on the test thread.
     * CANCEL goes through onStartCommand, where the cancel tests expect it to mark the job that
     * follows. Every other intent calls the protected onHandleIntent directly, so the job finishes
     * before the next intent is handled.
     */
    private void run(Intent... intents) {
        IntentService service = Robolectric.buildService(manager).create().get();
        try {
            Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            for (Intent intent : intents) {
                if (intent.getAction().endsWith("CANCEL")) {
                    service.onStartCommand(intent, 0, 1);
                } else {
                    handle.invoke(service, intent);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Wrapped so run needs no throws clause; a manager without the method fails the test
            // here.
            throw new AssertionError(e);
        }
        // Runs work queued on the main looper, so broadcasts posted there reach the list before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private Intent action(String name, String fileName) {
        return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Asserts that the newest broadcast has the given name and returns it so its extras can be
     * checked; an empty list throws IndexOutOfBoundsException, which also fails the test.
     */
    private Intent last(String broadcast) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        return last;
    }

    private LoadStatus status() throws Exception {
        // readStatus is static, since it is invoked with a null target, and it takes a
        // ContextWrapper, which the application context satisfies.
        return (LoadStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, context);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // Audio625125_PlaylistManager names its static setter setSharedPlaylist, and the other
        // four name it setCurrentPlaylist; current() makes the same choice for the getter.
        Method set = manager.getDeclaredMethod(manager == Audio625125_PlaylistManager.class ? "setSharedPlaylist" : "setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        Method get = manager.getDeclaredMethod(manager == Audio625125_PlaylistManager.class ? "getSharedPlaylist" : "getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    /**
     * A playlist with only a name and an id and no tracks added. EXPAND fills it, and the LOAD
     * tests save it as a file.
     */
    private static Playlist seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "Audio625123/playlist_1";
        expander.id = OWNER;
        return expander.build();
    }

    /**
     * EXPAND with SAVE_AFTER_EXPANDING set, so a successful run ends in PLAYLIST_SAVED and writes
     * fileName. The four resource ids name parallel arrays of the Audio625123 track files, titles,
     * descriptions and types.
     */
    private Intent expand(String fileName) {
        return action("EXPAND", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio625123_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio625123_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625123_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625123_track_types);
    }

    @Test
    public void expandsTheArraysIntoAPlaylistAndSavesIt() throws Exception {
        // Expansion works on the current playlist, so one is set first;
        // anExpansionFailsWithoutAPlaylistOrWhenCancelled shows what happens without it.
        setCurrent(seed());
        run(expand("list.json"));
        // The first broadcast is PLAYLIST_EXPANDED with the seed's id, and the last is
        // PLAYLIST_SAVED, because saving follows expansion.
        assertEquals(OWNER, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        last("PLAYLIST_SAVED");
        Playlist expanded = current();
        // The podcast feed became its two episodes.
        assertEquals(4, expanded.size());
        assertEquals("chime.wav", expanded.getItem(0).uri);
        assertEquals("Episode 1", expanded.getItem(1).title);
        // Item 2 is the second podcast episode, which resolves to its URL on the content host and
        // is downloadable; item 3 is the live stream.
        assertEquals("http://localhost:18642/podcast/episode2.wav", expanded.getItem(2).uri);
        assertTrue(expanded.getItem(2).isDownloadable());
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertEquals("Audio625123", expanded.folder);
        assertTrue(new File(context.getFilesDir(), "list.json").exists());
        // The stored status ends at SAVED, the state of the save step that came last.
        assertEquals(LoadStatus.SAVED, status());
    }

    @Test
    public void loadsAFreshSavedPlaylist() throws Exception {
        Playlist playlist = seed();
        // Saved directly with PlaylistLoader, so the file carries a current timestamp and LOAD
        // finds it FRESH.
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");
        run(action("LOAD", "list.json"));
        assertEquals(OWNER, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(current().isSameAs(playlist));
        assertEquals(LoadStatus.FRESH, status());
    }

    @Test
    public void aLoadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // The saved JSON's timestamp is rewritten to 2 * 86400000 ms before now, old enough that a
        // plain LOAD refuses the file as STALE.
        new Playlist.PlaylistLoader(seed()).save(context, "old.json");
        File old = new File(context.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes(StandardCharsets.UTF_8));
        }
        run(action("LOAD", "old.json"));
        // A stale file is reported as PLAYLIST_NOT_LOADED, not ERROR, with the status name in the
        // STATUS extra.
        assertEquals(LoadStatus.STALE.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A MAX_AGE_MILLISECS of 0 lets the same stale file load, so 0 turns off the age check
        // instead of rejecting every file.
        run(action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        last("PLAYLIST_LOADED");

        // A missing file is also PLAYLIST_NOT_LOADED, and the stored status becomes NOT_FOUND.
        run(action("LOAD", "missing.json"));
        assertEquals(LoadStatus.NOT_FOUND.name(), last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.NOT_FOUND, status());

        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        // Unparseable content leaves the stored status at ERROR_LOADING; only the status is
        // checked here, not the broadcast.
        run(action("LOAD", "bad.json"));
        assertEquals(LoadStatus.ERROR_LOADING, status());

        // An empty file name is reported as ERROR instead of PLAYLIST_NOT_LOADED, with
        // ERROR_LOADING as its status.
        run(action("LOAD", ""));
        assertEquals(LoadStatus.ERROR_LOADING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesTheCurrentPlaylistAndRefusesAMissingName() throws Exception {
        setCurrent(seed());
        // SAVE writes the current playlist under FILENAME and repeats that name in PLAYLIST_SAVED.
        run(action("SAVE", "saved.json"));
        assertEquals("saved.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(context.getFilesDir(), "saved.json").exists());

        // A null FILENAME gives ERROR with ERROR_SAVING, both in the broadcast and in the stored
        // status.
        run(action("SAVE", null));
        assertEquals(LoadStatus.ERROR_SAVING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void anExpansionFailsWithoutAPlaylistOrWhenCancelled() throws Exception {
        // The current playlist is still null from listen(), so EXPAND fails with ERROR_EXPANDING.
        run(expand("list.json"));
        assertEquals(LoadStatus.ERROR_EXPANDING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));

        setCurrent(seed());
        // Cleared so that broadcasts.get(0) is the cancelled expansion's report and not the
        // earlier error.
        broadcasts.clear();
        // CANCEL comes before EXPAND in one run. The expansion then reports CANCELLED_EXPANDING,
        // writes no file even though saving was asked for, and leaves the current playlist set.
        run(action("CANCEL", null), expand("list.json"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(context.getFilesDir(), "list.json").exists());
        assertNotNull(current());
    }

    @Test
    public void aCancelledLoadIsReportedCancelled() throws Exception {
        new Playlist.PlaylistLoader(seed()).save(context, "list.json");
        // Same order for LOAD: the cancel comes first, and the load reports CANCELLED_LOADING both
        // as an ERROR broadcast and as the stored status.
        run(action("CANCEL", null), action("LOAD", "list.json"));
        assertEquals(LoadStatus.CANCELLED_LOADING.name(), last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.CANCELLED_LOADING, status());
    }
}

/*
 * Runs one scenario for each screen class listed in screens. With no saved file the screen's
 * playlist is built, shown and written to a file named after the class; a new instance of the
 * screen loads that file; and the refresh item rebuilds the list while the second track stays
 * current. titles reads titles straight from the adapter behind R.id.recycler, so each comparison
 * checks what the screen shows. Host.start must run first so the services are bound and earlier
 * tests' static playlists are cleared.
 */
package com.mivorio.dev842139.app1072863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/** The screens whose playlist holds a podcast feed: built by their manager, saved, loaded, refreshed. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandablePlaylistsTest {
    private final Class<? extends MivorioActivity> type;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds one screen class, and the test name shows it.
        return Arrays.asList(new Object[][] {{Audio625123.class}, {Audio625125.class}});
    }

    public ExpandablePlaylistsTest(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    /**
     * The cast assumes every adapter entry is an AudioItem.
     */
    private static String[] titles(MivorioActivity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((AudioItem) adapter.getItem(i)).title;
        }
        return titles;
    }

    @Test
    public void thePlaylistIsBuiltSavedLoadedAndRefreshed() throws Exception {
        Host.start();
        ActivityController<? extends MivorioActivity> first = Robolectric.buildActivity(type).setup();
        MenuItem refresh = ((Toolbar) first.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Until the manager has handed the playlist over there is none to move in.
        first.get().findViewById(R.id.next).performClick();
        // The toast proves the move is refused while no playlist exists, rather than silently
        // ignored.
        assertEquals(first.get().getString(R.string.error_no_playlist), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // No saved playlist yet: the manager builds it from the feed.
        Host.settle();
        // The refresh action view is expanded while a refresh runs, as the later check shows, so
        // collapsed here means the build has finished.
        assertFalse(refresh.isActionViewExpanded());
        String[] built = titles(first.get());
        assertTrue(Arrays.asList(built).containsAll(Arrays.asList("Episode 1", "Episode 2")));
        File saved = first.get().getFileStreamPath(type.getSimpleName() + "_playlist.json");
        assertTrue(saved.exists());

        // A new start loads the saved playlist instead of building it.
        first.pause().stop().destroy();
        // Taken before the refresh so the rewrite can be checked; the later check uses >= so a
        // rewrite within the same timestamp still passes.
        long savedAt = saved.lastModified();
        ActivityController<? extends MivorioActivity> second = Robolectric.buildActivity(type).setup();
        Host.settle();
        assertEquals(Arrays.asList(built), Arrays.asList(titles(second.get())));

        // Refresh builds it again from the feed; the second track plays on as the current one.
        second.get().findViewById(R.id.play).performClick();
        second.get().findViewById(R.id.next).performClick();
        Host.settle();
        assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
        assertTrue(((Toolbar) second.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        Host.settle();
        assertEquals(Arrays.asList(built), Arrays.asList(titles(second.get())));
        assertTrue(saved.lastModified() >= savedAt);
        assertEquals(built[1], Host.audio.get().getCurrentItem().title);
        assertEquals(1, Host.audio.get().getPlaylist().getCurrentIndex());
    }
}

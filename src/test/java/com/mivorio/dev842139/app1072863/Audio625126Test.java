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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class Audio625126Test {
    private ActivityController<Audio625126> controller;
    private Audio625126 screen;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private Audio625126 open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio625126.class, intent).setup();
        screen = controller.get();
        Host.settle();
        RecyclerView list = screen.findViewById(R.id.recycler);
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
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args));
        screen.onCreateTrackContextMenu(contextMenu, position);
        return menu;
    }

    static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void showsThePlaylistAndPlaysATappedTrack() throws Exception {
        open(null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        list.getChildAt(1).performClick();
        Host.settle();
        assertTrue(Host.audio.get().isPlaying());
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals("Playing", ((TextView) list.getChildAt(1).findViewById(R.id.row_state)).getText().toString());
    }
}

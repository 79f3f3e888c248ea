/*
 * Robolectric tests of the launcher screen. Its list has one row per entry of the
 * activity_000_classes array, and the first row shows Website802007's title. Tapping a row starts
 * the class named at the same index. Up from a screen starts the launcher and finishes that
 * screen.
 */
package com.mivorio.dev842139.app1072863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void homeListsTheScreensAndStartsTheChosenOne() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Website802007_activity_title), list.getAdapter().getItem(0));

        // Row 1 rather than 0 checks that the index mapping holds past the first entry.
        shadowOf(list).performItemClick(1);
        assertEquals(classes[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsHome() {
        Website802007 screen = Robolectric.buildActivity(Website802007.class).setup().get();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), home.getComponent().getClassName());
        // The screen finishes instead of staying below the launcher it started.
        assertTrue(screen.isFinishing());
    }
}

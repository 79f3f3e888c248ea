/*
 * Serves as a console runner written as a test. It builds the launcher activity and prints its
 * visible view tree. When the pick system property is set, it clicks that list row, builds the
 * activity named by the recorded intent and prints that screen as well. print walks the views
 * depth first and prints one summary per view kind: adapter rows, playlist rows as title -
 * description, a WebView's last loaded URL, or a TextView's non-empty text.
 */
package com.mivorio.dev842139.app1072863;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): runs the launcher screen under Robolectric and prints what it shows;
 * with -Dpick=N it chooses entry N and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
        print(home);
        String pick = System.getProperty("pick");
        if (pick != null) {
            AdapterView<?> list = home.findViewById(R.id.list);
            // A pick that is not a number throws NumberFormatException and fails the run.
            shadowOf(list).performItemClick(Integer.parseInt(pick));
            Intent next = shadowOf(home).getNextStartedActivity();
            // Robolectric only records the started intent, so the next screen is built from that
            // intent so that its extras reach it.
            Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
            Host.settle();
            print(screen);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // An unknown class name becomes an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped, and so are all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Adapter views print their adapter's items through toString instead of walking their
        // child views, so rows that are not laid out still show; a null adapter prints nothing.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + i + ". " + adapter.getItem(i));
            }
        } else if (view instanceof android.support.v7.widget.RecyclerView) {
            // Every RecyclerView is taken to hold a PlaylistAdapter; any other adapter throws
            // ClassCastException.
            PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = (AudioItem) adapter.getItem(i);
                System.out.println(indent + i + ". " + item.title + " - " + item.description);
            }
        } else if (view instanceof WebView) {
            System.out.println(indent + "[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

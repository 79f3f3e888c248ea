/*
 * onCreate calls the setContentView() hook and then installs the toolbar as the action bar when
 * the subclass allows it. onPostCreate reads the toolbar's theme colours and passes them to
 * onToolbarSwatchReady. Subclasses steer the behaviour by overriding the boolean hooks, which all
 * default to false except isToolbarEnabled. Up navigation goes back to Activity000 only when
 * isParentReachable() is true.
 */
package com.mivorio.dev842139.app1072863;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: lays out the screen through the {@link #setContentView()} hook, sets up
 * its toolbar, and takes Up back to the home screen ({@link Activity000}).
 */
public class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen can lead back to the home: the home lists it among its screens. */
    public static class ParentResolver {
        public boolean isReachable(Activity activity, String toolbarStyle) {
            // True only when the activity's own class name appears in the array that
            // getParentClassNamesArray() returns for it.
            return activity instanceof MivorioActivity
                    && Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below, or the toolbar would not be
        // found.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar gets no action bar from here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // After setSupportActionBar the support action bar is the toolbar, so the Up arrow
            // follows isParentReachable().
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Once the screen has laid itself out, it gets the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            // The attributes come from the toolbar's own context, so a theme set on the toolbar
            // takes precedence over the activity's theme; both values are read before recycle()
            // returns the array.
            TypedArray colours = toolbar.getContext().obtainStyledAttributes(new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimary});
            int colour = colours.getColor(0, -1);
            int textColour = colours.getColor(1, -1);
            colours.recycle();
            onToolbarSwatchReady(colour, textColour);
        }
    }

    /** Lays out the screen; called by onCreate before the subclass goes on. */
    protected void setContentView() {
    }

    void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called with the toolbar's colour and its text colour (-1 when there is none) once the toolbar is there. */
    protected void onToolbarSwatchReady(int colour, int textColour) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array IntentUtils.handleAppUri uses to decide which screens app links may open.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Hook for an ad that loads after the screen: the ad stand-in has none to deliver. */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean enableAd) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only for screens that report a reachable parent; otherwise the
        // default handling runs.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // FLAG_ACTIVITY_CLEAR_TOP removes the screens above an existing home instance, and
            // finish() closes this one.
            startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

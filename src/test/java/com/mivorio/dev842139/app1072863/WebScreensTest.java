/*
 * Runs the same checks on both WebView screens, Website802007 and Facebook70322, each paired with
 * the string resource of the page it shows first. Screens are built with Robolectric
 * ActivityControllers. Most checks call the screen's WebViewClient, WebChromeClient or download
 * listener directly through ShadowWebView, then read the result from shadows: last loaded URL,
 * history calls, started activities, toasts and dialogs. start() keeps the controller so that
 * lifecycle calls such as pause and resume reach the screen started last.
 */
package com.mivorio.dev842139.app1072863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the two web screens, run on each. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {
    private final Class<? extends MivorioActivity> screen;
    /**
     * String resource holding the page the screen loads when it is started without a navigation
     * extra.
     */
    private final int contentId;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Website802007.class, R.string.Website802007_webview_content},
                {Facebook70322.class, R.string.Facebook70322_webview_content}});
    }

    public WebScreensTest(Class<? extends MivorioActivity> screen, int contentId) {
        this.screen = screen;
        this.contentId = contentId;
    }

    /**
     * Controller of the screen that start() built last;
     * showsConfiguredPageBundledPageAndRestoredState also assigns it directly.
     */
    private ActivityController<? extends MivorioActivity> controller;

    private Activity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the WebView and
        // its clients exist once this returns.
        controller = Robolectric.buildActivity(screen, intent).setup();
        return controller.get();
    }

    private static WebView webView(Activity a) {
        return a.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity a) {
        return shadowOf(webView(a)).getWebViewClient();
    }

    private static String lastUrl(Activity a) {
        return shadowOf(webView(a)).getLastLoadedUrl();
    }

    @Test
    public void showsConfiguredPageBundledPageAndRestoredState() {
        Activity a = start(null);
        // With no intent, the screen loads its configured content string as the URL.
        assertEquals(a.getString(contentId), lastUrl(a));

        // A NAVIGATION_PAGE extra is resolved inside the screen's asset folder, which is named
        // after its class, and replaces the configured page.
        Activity page = start(new Intent().putExtra(IntentUtils.EXTRA_NAVIGATION_PAGE, "/index.html"));
        assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html", lastUrl(page));

        // The first screen's WebView, holding one pushed history entry, saves its state into a
        // Bundle for a new screen. The restored screen shows that entry and never reloads, so
        // restored state takes the place of the configured page.
        shadowOf(webView(a)).pushEntryToHistory("https://www.example.com/more");
        Bundle state = new Bundle();
        controller = Robolectric.buildActivity(screen).setup(state);
        webView(a).saveState(state);
        Activity restored = Robolectric.buildActivity(screen).setup(state).get();
        assertEquals(0, shadowOf(webView(restored)).getReloadInvocations());
        assertEquals("https://www.example.com/more", webView(restored).copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void refreshReloadsTheLastRealPageWithTheLoadingIndicator() {
        Activity a = start(null);
        WebView web = webView(a);
        // A real page starts and then about:blank starts. The blank page expands the refresh
        // item's action view, which serves as the loading indicator, but the real page stays the
        // one that refresh remembers.
        client(a).onPageStarted(web, "https://www.example.com/page", null);
        client(a).onPageStarted(web, "about:blank", null);
        MenuItem refresh = refreshItem(a);
        assertTrue(refresh.isActionViewExpanded());
        // Finishing about:blank collapses the indicator and clears the WebView history.
        client(a).onPageFinished(web, "about:blank");
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(shadowOf(web).wasClearHistoryCalled());

        // The refresh menu item loads the last started page that was not about:blank.
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertEquals("https://www.example.com/page", lastUrl(a));
    }

    /**
     * getDeclaredField looks only at the concrete screen class, so both screens must declare
     * refreshItem. With no setAccessible call, the field must also not be private for get to
     * succeed.
     */
    private static MenuItem refreshItem(Activity a) {
        try {
            java.lang.reflect.Field f = a.getClass().getDeclaredField("refreshItem");
            return (MenuItem) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void backWalksHistoryAndARendererCrashLeavesTheScreenAlive() {
        Activity a = start(null);
        WebView web = webView(a);
        // When the WebView can go back, BACK is consumed and becomes exactly one goBack.
        shadowOf(web).setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // A lost renderer is handled (true) and destroys the WebView. After that, BACK and a pause
        // and resume cycle must run without throwing, which is all this part checks.
        assertTrue(client(a).onRenderProcessGone(web, null));
        assertTrue(shadowOf(web).wasDestroyCalled());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().resume();
    }

    @Test
    public void specialLinksGoToOtherAppsWithAToastWhenNoneTakesThem() {
        Activity a = start(null);
        WebView web = webView(a);
        // Each special scheme paired with the intent action the screen must start for it; the
        // started intent keeps the link's scheme in its data.
        String[][] links = {
                {"tel:5550100", Intent.ACTION_DIAL}, {"sms:5550100", Intent.ACTION_SENDTO}, {"smsto:5550100", Intent.ACTION_SENDTO},
                {"mailto:a@example.com", Intent.ACTION_VIEW}, {"geo:0,0?q=x", Intent.ACTION_VIEW},
                {"market://details?id=x", Intent.ACTION_VIEW}, {"vnd.youtube:abc", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(client(a).shouldOverrideUrlLoading(web, link[0]));
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent this link started.
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(Uri.parse(link[0]).getScheme(), started.getData().getScheme());
        }
        // After a blank page the last link is dispatched again.
        assertTrue(client(a).shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("vnd.youtube:abc", shadowOf(a).getNextStartedActivity().getDataString());
        // An ordinary link loads in the WebView; a blank page after it reloads it.
        assertFalse(client(a).shouldOverrideUrlLoading(web, "https://www.example.com/x"));
        assertTrue(client(a).shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("https://www.example.com/x", lastUrl(a));

        // From here Robolectric checks each started intent against installed activities, and none
        // is installed, so every special link fails to start and the screen shows that scheme's
        // toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Toast strings matched to the links row by row; sms, smsto and the last link share the
        // generic URL message.
        int[] toasts = {R.string.dialer_not_available, R.string.no_app_found_to_open_url, R.string.no_app_found_to_open_url,
                R.string.no_email_clients_configured, R.string.no_app_found_to_open_map_location,
                R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url};
        for (int i = 0; i < links.length; i++) {
            client(a).shouldOverrideUrlLoading(web, links[i][0]);
            assertEquals(links[i][0], a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinksOpenTheAppsScreens() {
        Activity a = start(null);
        assertTrue(client(a).shouldOverrideUrlLoading(webView(a), "mivorio://Website802007/index.html"));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Website802007.class.getName(), started.getComponent().getClassName());
        assertEquals("/index.html", started.getStringExtra(IntentUtils.EXTRA_NAVIGATION_PAGE));

        // An unknown screen name starts nothing and shows failed_to_open_url with the link filled
        // in.
        assertTrue(client(a).shouldOverrideUrlLoading(webView(a), "mivorio://Nowhere"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.failed_to_open_url, "mivorio://Nowhere"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsAreHandedToOtherApps() {
        Activity a = start(null);
        String url = "https://www.example.com/file.pdf";
        // A download with a known MIME type is handed on as an intent whose data is the URL and
        // whose type is that MIME type.
        shadowOf(webView(a)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
        Intent typed = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", typed.getType());
        assertEquals(url, typed.getDataString());

        // With activity checking on and only one activity registered for https pages, a download
        // of an unrecognised type is opened as the bare URL with no type, which that activity can
        // take.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.ComponentName viewer = new android.content.ComponentName("viewer", "viewer.View");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, pages);
        shadowOf(webView(a)).getDownloadListener().onDownloadStart(url, "agent", "", "application/x-unknown", 10);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(url, opened.getDataString());
        assertNull(opened.getType());
    }

    @Test
    public void aFailedMainPageShowsTheErrorDialogAndRetryReloadsIt() {
        Activity a = start(null);
        WebView web = webView(a);
        String page = a.getString(contentId);
        client(a).onPageStarted(web, page, null);
        // An error for another URL while the main page loads shows no dialog; only an error whose
        // URL is the page itself does.
        client(a).onReceivedError(web, -2, "offline", "https://www.example.com/image.png");
        assertNull(ShadowDialog.getLatestDialog());

        // A failure of the main page loads about:blank in its place and shows an AlertDialog.
        client(a).onReceivedError(web, -2, "offline", page);
        assertEquals("about:blank", lastUrl(a));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button reloads the configured page, which is checked only after the main
        // looper has run the work the click queued.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(page, lastUrl(a));
    }

    @Test
    public void theSqlQuotaDoublesTheEstimateAndGeolocationIsDenied() {
        Activity a = start(null);
        final long[] quota = {0};
        // The quota callback is given twice the 5,000,000 estimated size, that is 10,000,000.
        shadowOf(webView(a)).getWebChromeClient().onExceededDatabaseQuota("u", "db", 0, 5_000_000, 0, new WebStorage.QuotaUpdater() {
            @Override
            public void updateQuota(long newQuota) {
                quota[0] = newQuota;
            }
        });
        assertEquals(10_000_000, quota[0]);

        // Starts as null, so assertFalse would fail with a NullPointerException on unboxing if the
        // callback never ran; the screen answers the geolocation prompt with allow set to false.
        final Boolean[] allowed = {null};
        shadowOf(webView(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        });
        assertFalse(allowed[0]);
    }
}

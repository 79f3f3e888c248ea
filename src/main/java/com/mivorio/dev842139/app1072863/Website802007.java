/*
 * Hosts a WebView page, loaded from a bundled asset named by an intent extra, from saved state, or
 * from a default address in resources, and decides for each navigation whether the WebView loads
 * it or another app handles it. ChromeClient answers geolocation and storage-quota prompts,
 * holding a pending geolocation callback in fields until onRequestPermissionsResult or a dialog
 * settles it. PageClient routes links by scheme, tracks the current and last-handled addresses,
 * and on a main-page load error swaps in about:blank and offers a retry. Lifecycle methods pause
 * and resume the WebView and cookie syncing, save its history, and keep a resumed flag that the
 * error dialog depends on.
 */
package com.mivorio.dev842139.app1072863;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website802007 extends MivorioActivity {
    /**
     * Resolved once in onCreate from ActivityIdResolver while still -1; after that an instance
     * keeps the id it got first.
     */
    int activityId = -1;

    /**
     * Address of the last page that started loading other than about:blank; refresh and the error
     * dialog's Retry reload it, so after an error it still names the failed page rather than the
     * blank placeholder.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    private int pendingTag = -1;
    /**
     * Selects the custom link-handling branch in handleUrlOverride and turns off the built-in sms
     * handling; it starts false and is not reassigned in this class.
     */
    private boolean useCustomHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can show the
     * loading state at once.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every site's location request is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private static final int REQUEST_LOCATION = 1;
    /**
     * Both are requested together, and onRequestPermissionsResult needs every entry granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Pending prompt held while a permission request or rationale dialog is on screen;
     * onRequestPermissionsResult answers and clears it for REQUEST_LOCATION.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    WebView webView;
    MenuItem refreshItem;

    /**
     * Static, so one resolver serves every instance of this activity.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website802007_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    final class ChromeClient extends WebChromeClient {
        @SuppressWarnings({ "deprecation" })
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // Both fine and coarse must already be held to answer yes without asking; if
                // either is missing, the flow moves on to a request.
                if (ContextCompat.checkSelfPermission(Website802007.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website802007.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are stored because the answer arrives later, in
                    // onRequestPermissionsResult or a dialog listener, not during this call.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When no rationale is needed for either permission, the system request goes
                    // out directly; otherwise the explanation dialog comes first, and only its OK
                    // button sends the request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website802007.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website802007.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website802007.this, locationPermissions, REQUEST_LOCATION);
                    } else {
                        final String message = getString(R.string.location_permission_request);
                        // Shared by both buttons and told apart by which; Cancel denies the site
                        // at once without involving the system.
                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website802007.this, locationPermissions, REQUEST_LOCATION);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog with back or an outside touch also denies, so the
                        // stored callback is answered on that path too.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website802007.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, positiveListener)
                                .setNegativeButton(android.R.string.cancel, positiveListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a location request with a stored callback is handled here; any other request code,
        // or a result arriving after the callback was cleared, goes to the superclass.
        if (requestCode == REQUEST_LOCATION && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // An empty result array counts as denied; otherwise every entry must be granted, so
            // fine granted with coarse denied gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The last argument false means the decision is not remembered, so the site is
            // prompted again next time; clearing the fields keeps a later result from answering
            // the same prompt twice.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityId == -1) {
            activityId = ActivityIdResolver.getActivityId(this);
        }

        setToolbarTitle(R.string.Website802007_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which fail if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points web database storage at the app's private databases folder, built from the
        // package name.
        String dbPath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(dbPath);
        webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, mixed content mode lets some insecure resources load on secure
        // pages, and third-party cookies, refused by default there, are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom and the wide viewport follow zoomEnabled, while the on-screen zoom buttons
        // stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            // Hands the download address and MIME type to any app that can view them; when none
            // can, the address is opened externally through IntentUtils instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                //Need to handle file downloads
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openExternalUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.mivorio.dev842139.app1072863.NAVIGATION_PAGE");
        }
        if (pageName != null && (!pageName.equals(""))) {
            String url = "file:///android_asset/Website802007" + pageName;
            webView.loadUrl(url);
        } else {
            // Saved WebView history from onSaveInstanceState is restored only when no page extra
            // is given; a fresh start loads the default address from resources.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website802007_webview_content));
            }
        }
        // Fills the content ad slot now; onDelayedAdLoad repeats the same call later.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after onPageStarted has already run, when updateRefreshItem found
        // no item, so the loading state is applied here.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view as the loading indicator, which onPageFinished
     * collapses; does nothing before the menu exists.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and reaches the activity only when no history
        // is left or the WebView was destroyed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // Loading currentUrl instead of calling reload() matters after an error, when the
                // WebView shows about:blank and a plain reload would only reload the blank page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods; a missing method or any failure during the
                // call is swallowed, so the lifecycle call is simply skipped.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException x) {
            } catch (IllegalAccessException x) {
            } catch (InvocationTargetException x) {
            }
        }
    }

    public void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie syncing; resumed goes false so no error dialog
        // appears while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView's back/forward list in the bundle that onCreate restores from.
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Routes each navigation and reacts to page start, page finish and errors; lastUrl holds the
     * most recent address it handled or passed to the WebView, and the about:blank branch reuses
     * it.
     */
    final class PageClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            return handleUrlOverride(view, req.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty address is blocked by returning true, so the WebView loads nothing,
            // and it is recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        /**
         * Returns true when the address was dealt with here and the WebView must not load it,
         * false to let the WebView load it. Checks run in a fixed order: app addresses; tel; sms
         * or smsto, only without the custom handler; mailto, geo, market and vnd.youtube; then the
         * custom handler; then the default rules.
         */
        private boolean handleUrlOverride(final WebView view, Uri uri) {
            String scheme = uri.getScheme();

            String url = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                // A failed app address shows a toast with its display form; either way the WebView
                // does not load it.
                if (!IntentUtils.handleAppUri(Website802007.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel addresses are normalised through toTelUri before the dialer opens. The
                // launch result is ignored, so this branch returns true even when no dialer exists
                // and only a toast is shown.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriIntentFactory.build(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useCustomHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriIntentFactory.build(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntentFactory.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useCustomHandler) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    // Addresses meant for the WebView return false; others are rewritten by
                    // createFallbackUri and opened outside the app, with a toast when no app takes
                    // them.
                    if (UriUtils.opensInWebView(uri)) {
                        // Let the web view load it
                        lastUrl = url;
                        return false;
                    }
                    intentUri = UriIntentFactory.createFallbackUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentUtils.openExternalUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception ignored) {
                }

                // Opening failed; report the address that could not be opened
                if (UriUtils.opensInWebView(uri)) {
                    // Reached only after an exception in the block above; an address meant for the
                    // WebView is reported in shortened form, and the method still returns true.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    // A non-null intentUri means the fallback address was built before the
                    // failure, so that address is reported and recorded; otherwise the original
                    // address is.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else {
                // Default rules: the internal webkit asset address is left to the WebView,
                // about:blank triggers a retry of lastUrl, and any other address is recorded and
                // loaded normally.
                if ("file:///android_asset/webkit/".equals(url)) {
                    //Defer
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // If lastUrl carries one of the listed schemes, the handler runs again for it;
                    // otherwise lastUrl is loaded in the WebView. In both cases the blank load
                    // itself is blocked by returning true.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean tryAgain = false;
                    if (lastUri != null) {
                        scheme = lastUri.getScheme();
                        tryAgain = ("mivorio".equals(scheme) || "tel".equals(scheme) ||  "sms".equals(scheme) || "smsto".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme));
                    }
                    if (tryAgain) {
                        handleUrlOverride(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    lastUrl = url;
                    return false;
                }
                return true;
            }
        }

        /**
         * Records the address in lastUrl before trying, so a failed launch is still remembered;
         * any exception is caught, and a message id of 0 suppresses the toast. Returns whether an
         * activity started.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentUtils with the given scheme, used here for sms and
         * smsto; like launchIntentWithFallback, it records lastUrl first and shows a generic toast
         * on any failure.
         */
        private boolean launchUriIntent(Uri uri, String defaultScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, defaultScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            // The newer callback also fires for subresources, but handleLoadError acts only when
            // the failing address equals currentUrl.
            handleLoadError(webView, request.getUrl().toString());
        }

        private void handleLoadError(final WebView view, final String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replacing the error page with about:blank leaves currentUrl unchanged, because
                // onPageStarted skips blank, so Retry reloads the failed address.
                view.loadUrl("about:blank");
                // The dialog appears only while resumed and not finishing, so no dialog is shown
                // on a background or closing activity; the blank page loads regardless.
                if (resumed && (!isFinishing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website802007.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            if (Website802007.this.webView != null) {
                // A WebView whose renderer has died cannot be used, so it is destroyed and the
                // field set to null, which the null checks in onKeyDown, refresh and the lifecycle
                // calls handle. Returning true tells the system the crash was handled, so the app
                // process is not killed.
                Website802007.this.webView.destroy();
                Website802007.this.webView = null;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to persistent storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank error page finishes means canGoBack is false, so
            // back then leaves the activity instead of walking pages behind the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the page behind an error as the refresh and retry target.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }
    }
}

/*
 * An activity that shows one web page in a WebView and sends links with non-web schemes to other
 * apps. onCreate sets up the WebView, installs UrlWebViewClient and ChromeClient, and then picks
 * the first page: an asset named by an intent extra, else the saved state, else a URL from a
 * string resource. UrlWebViewClient records pageUrl and lastUrl as pages load. When the main page
 * fails it shows a retry dialog, and it replays lastUrl when about:blank is requested.
 * ChromeClient keeps a pending geolocation prompt in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. pageLoading and refreshItem connect the loading state to
 * the refresh menu item, and resumed decides whether error dialogs may be shown.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook70322 extends MivorioActivity {
    /**
     * Set in onCreate by ActivityIdResolver, but only when it still holds -1.
     */
    int activityId = -1;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult checks for it before
     * answering the stored geolocation callback.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /**
     * Both location permissions are requested together. The prompt is allowed only when every
     * returned result is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private int pendingRequest = -1;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
    WebView webView;
    /**
     * Decides how handleUrlScheme treats schemes it does not list. While it is false, sms and
     * smsto links get their own branch; while it is true, they go to the fallback branch.
     */
    private boolean useIntentFallback = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so that
     * a menu built during a load still shows the loading indicator.
     */
    private boolean pageLoading = false;
    MenuItem refreshItem;
    /**
     * The last page that started loading, never about:blank. handlePageError reacts only to
     * failures of this URL, and both Retry and refresh reload it.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause; handlePageError shows its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate, so they change together.
     */
    private boolean zoomEnabled = true;
    /**
     * The prompt stays pending while the permission request or the rationale dialog is open. It is
     * cleared only after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name through reflection.
    private void invokeWebViewMethod(String name) {
        // webView becomes null after the render process is lost, so the call is skipped then.
        // Reflection errors are swallowed, so a missing method does nothing.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator, and onPageFinished
     * collapses it. refreshItem stays null until the options menu is created.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or an external app handles it. It
     * keeps lastUrl so a later about:blank navigation can replay it.
     */
    final class UrlWebViewClient extends WebViewClient {

        /**
         * Only failures of the main page react here; a failing subresource has a different URL and
         * is ignored. Loading about:blank hides the WebView error page. onPageStarted does not
         * copy about:blank into pageUrl, so Retry reloads the page that failed.
         */
        private void handlePageError(final WebView view, String failedUrl) {
            if (pageUrl != null && pageUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook70322.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returning true reports the crash as handled. The dead WebView is destroyed and set to
         * null, which is why the lifecycle, key and menu methods check webView for null.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Both onReceivedError overloads pass the failing URL to handlePageError.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String failedUrl = request.getUrl().toString();
            handlePageError(view, failedUrl);
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handlePageError(view, failingUrl);
        }

        /**
         * Starts empty and is updated by most branches below. It is what the about:blank branch
         * replays.
         */
        String lastUrl = "";

        /**
         * Records the URI before the attempt. Any exception, whether from building the intent or
         * from starting the activity, ends in a toast and a false result.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself, and false to let it load.
         * App URIs are checked first, then the fixed schemes, then the fallback. Every scheme
         * branch consumes the navigation even when the launch fails.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.handleAppUri(Facebook70322.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Uri targetUri = UriIntentFactory.build(UriUtils.toTelUri(uri), 5432);
                launchExternalIntent(Intent.ACTION_DIAL, targetUri, R.string.dialer_not_available);
                return true;
            } else if (!useIntentFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri targetUri = UriIntentFactory.build(uri, 5432);
                launchIntentForUri(targetUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri targetUri = UriIntentFactory.build(uri, 5418);
                launchExternalIntent(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri targetUri = UriIntentFactory.build(uri, 5418);
                launchExternalIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri targetUri = UriIntentFactory.build(uri, 5432);
                launchExternalIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri targetUri = UriIntentFactory.build(uri, 5383);
                launchExternalIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
                return true;
            } else {
                // URIs the WebView can open load in place. Other URIs are turned into a fallback
                // URI and opened outside the app.
                if (useIntentFallback) {
                    Uri fallbackUri = null;
                    String fallbackUrl = null;
                    try {
                        if (UriUtils.opensInWebView(uri)) {
                            lastUrl = uriStr;
                            return false;
                        }

                        fallbackUri = UriIntentFactory.createFallbackUri(uri);
                        fallbackUrl = fallbackUri.toString();
                        try {
                            IntentUtils.openExternalUrl(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = fallbackUrl;
                        return true;
                    } catch (Exception ex) {
                        if (UriUtils.opensInWebView(uri))
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        else {
                            if (fallbackUri != null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                                lastUrl = fallbackUrl;
                                return true;
                            } else
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Reached after a failed attempt. The navigation is still consumed, so the
                    // WebView does not load the URI.
                    lastUrl = uriStr;
                    return true;
                } else {
                    // This asset directory loads in the WebView and leaves lastUrl unchanged.
                    if ("file:///android_asset/webkit/".equals(uriStr)) {
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(uriStr)) {
                        Uri lastUri = Uri.parse(lastUrl);
                        boolean isAppUrl = false;
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            isAppUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                        }
                        if (isAppUrl) {
                            handleUrlScheme(view, lastUri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                        return true;
                    }
                }
            }
            // Ordinary web URLs reach this point; they load in the WebView and become lastUrl.
            lastUrl = uriStr;
            return false;
        }

        /**
         * An errorMessageId of 0 would make a failure silent; every caller shown passes a message.
         * The URI is recorded in lastUrl whether or not the launch succeeds.
         */
        private boolean launchExternalIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * This overload takes the URI straight from the request; the String overload parses it
         * first.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * A null or empty URL is consumed, so nothing loads, and that value is stored in lastUrl.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrlScheme(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        /**
         * Passes every request to the default behaviour, so no request is intercepted.
         */
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Collapses the loading indicator and syncs cookies so they persist. Clearing history on
         * about:blank means that, after an error, the back key cannot reach earlier pages and
         * onKeyDown falls through to the default back handling.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * about:blank is skipped so pageUrl keeps naming the page that failed.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            pageLoading = true;
            updateRefreshIcon();
        }

        public final void onLoadResource(WebView view, String url) {
        }
    }

    final class ChromeClient extends WebChromeClient {

        /**
         * Grants twice the estimated size and ignores the current quota; for example, an estimate
         * of 5 MB is granted 10 MB.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * If geolocation is disabled, the prompt is denied. If both permissions are already
         * granted, it is allowed without being remembered, so the WebView asks again next time.
         * Otherwise the callback is stored and permissions are requested, after a rationale dialog
         * when the system asks for one. Negative or cancel denies through the stored callback.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Facebook70322.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook70322.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Facebook70322.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Facebook70322.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!showRationale) {
                        ActivityCompat.requestPermissions(Facebook70322.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                    } else {
                        String permissionRequestString = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook70322.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Facebook70322.this).setMessage(permissionRequestString).setPositiveButton(android.R.string.ok, permissionListener).setNegativeButton(android.R.string.cancel, permissionListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }


    /**
     * An empty result array, as when the request is cancelled, denies the prompt. Otherwise the
     * prompt is allowed only if every result is granted. The callback is cleared so it is answered
     * once; other request codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION && geoCallback != null && geoOrigin != null) {
            boolean allowed = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only delegates; onKeyDown handles the back key first, using the WebView's history.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The clients are installed before any URL loads, so the first navigation already goes through
     * UrlWebViewClient and ChromeClient.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means the activity id has not been looked up yet.
        if (this.activityId == -1) {
            this.activityId = ActivityIdResolver.getActivityId(this);
        }

        setToolbarTitle(R.string.Facebook70322_activity_title);

        // The CookieSyncManager instance has to exist before onPageFinished, onPause and onResume
        // call getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's own databases directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure content load on secure pages. Third-party
            // cookies are accepted for this WebView.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // True on every API level above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is offered to any app that handles the URL's MIME type. If no app takes it,
        // the URL is opened outside the app.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openExternalUrl(webView.getContext(), url);
                }
            }
        });
        String name = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is appended directly to the asset prefix without a separator, so it must
            // supply any leading slash itself.
            name = intent.getStringExtra("com.mivorio.dev842139.app1072863.NAVIGATION_PAGE");
        }
        // Saved state is restored only when no page was named; a fresh start loads the URL from
        // the string resource.
        if (name == null || name.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Facebook70322_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Facebook70322" + name);
        }
        // onDelayedAdLoad repeats this load into the same layout.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * refreshItem is captured here. If a page is already loading when the menu is created, the
     * indicator is expanded at once.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook70322_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key walks the WebView's history first. If there is no history or no WebView,
     * default handling takes over.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    /**
     * Refresh loads pageUrl rather than calling reload, because after an error the WebView shows
     * about:blank. reload is used only when no page has started yet.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            if (this.pageUrl != null) {
                this.webView.loadUrl(this.pageUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    /**
     * Pauses the WebView, stops cookie syncing and clears resumed, so error dialogs are held back
     * while paused.
     */
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    /**
     * Mirrors onPause: it resumes the WebView, restarts cookie syncing and marks the activity
     * resumed.
     */
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Saves the WebView's back and forward state. onCreate restores it when no page was named in
     * the intent.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * The webview_main layout must contain webView1 and contentAdLayout, which onCreate looks up.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the parent screen can be reached is left to the shared ParentResolver, called with
     * the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}

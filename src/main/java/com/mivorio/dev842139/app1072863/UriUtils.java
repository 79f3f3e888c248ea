/*
 * Classifies links by scheme and formats them for display. toTelUri normalises the forms a tel:
 * link may take, and shortenForDisplay caps a text at 40 characters.
 */
package com.mivorio.dev842139.app1072863;

import android.net.Uri;

/** What the web screens need to know of a link. */
public class UriUtils {
    static final String APP_SCHEME = "mivorio";
    private static final int DISPLAY_LENGTH = 40;

    /** A link of the app's own scheme, handled by {@link IntentUtils#handleAppUri}. */
    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        // Percent escapes are decoded for display only; the result need not parse back to the same
        // Uri.
        return Uri.decode(uri.toString());
    }

    /** tel:, tel:// and tel:/ all give tel:NUMBER. */
    public static Uri toTelUri(Uri uri) {
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceFirst("^/+", ""));
    }

    /** True for the links the WebView loads itself. */
    public static boolean opensInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    public static String shortenForDisplay(String text) {
        // Longer texts keep 39 characters plus an ellipsis, so the result is exactly 40 characters
        // long.
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }
}

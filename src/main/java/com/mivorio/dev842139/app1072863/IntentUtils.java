/*
 * Builds intents from links: message links are rewritten as SENDTO, app links are mapped onto an
 * activity class listed in resources, and other URLs are handed to outside apps.
 */
package com.mivorio.dev842139.app1072863;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/** Intents that the web screens start. */
public class IntentUtils {
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev842139.app1072863.NAVIGATION_PAGE";

    /** A message link (sms:/smsto:) as a message to send, under the given scheme. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only the scheme changes: with scheme "smsto", "sms:123" becomes "smsto:123".
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, uri.getSchemeSpecificPart(), null));
    }

    /**
     * mivorio://SCREEN/PAGE opens the app's screen SCREEN (one of R.array.activity_000_classes) with
     * its bundled page /PAGE; false when there is no such screen.
     */
    public static boolean handleAppUri(Activity activity, Uri uri) {
        // With host Activity000 the class name becomes the package name, a dot and Activity000; a
        // null host returns false before the list is checked.
        String className = activity.getPackageName() + "." + uri.getHost();
        if (uri.getHost() == null || !Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).contains(className)) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, className);
        // A path of "" or "/" is not passed on, so only a real page such as "/about" is sent,
        // leading slash included.
        if (uri.getPath() != null && uri.getPath().length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
        }
        activity.startActivity(intent);
        return true;
    }

    /** Opens a URL in another app; throws ActivityNotFoundException when none takes it. */
    public static void openExternalUrl(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the viewer.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

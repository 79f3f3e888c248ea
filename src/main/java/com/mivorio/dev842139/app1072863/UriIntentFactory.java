/*
 * build returns the Uri it is given unchanged. createFallbackUri parses an intent: Uri and returns
 * its data part, throwing URISyntaxException when the intent carries no data.
 */
package com.mivorio.dev842139.app1072863;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Builds the Uri that the web screens hand to other apps. */
public class UriIntentFactory {

    /** The Uri to launch for a link; the code tells which launch asks for it and leaves the Uri as it is. */
    public static Uri build(Uri uri, int code) {
        return uri;
    }

    /** The data Uri of an intent: link (or the link itself); throws when it cannot be read. */
    public static Uri createFallbackUri(Uri uri) throws URISyntaxException {
        // parseUri itself throws URISyntaxException on a malformed string; a well-formed intent
        // without data reaches the null check below.
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        if (data == null) {
            throw new URISyntaxException(uri.toString(), "no data");
        }
        return data;
    }
}

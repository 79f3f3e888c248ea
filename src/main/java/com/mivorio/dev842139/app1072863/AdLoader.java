/*
 * Static ad entry points that screens call; every body is empty, so the activity and layout passed
 * in are never touched and calls may come in any order.
 */
package com.mivorio.dev842139.app1072863;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service: no ad network is reached, and the ad container is left as it is. */
public class AdLoader {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    public static void refresh() {
    }
}

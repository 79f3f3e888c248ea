/*
 * Both methods read the class-name array again on each call. getActivityId finds the caller's own
 * class in it, and getActivityName turns an index back into a localized title.
 */
package com.mivorio.dev842139.app1072863;

import android.content.Context;

import java.util.Arrays;

/** A screen's id is its place in R.array.activity_000_classes; its name is its *_activity_title string. */
public class ActivityIdResolver {

    public static int getActivityId(Context context) {
        // The result is -1 when the context's class is not in the array.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(context.getClass().getName());
    }

    public static String getActivityName(Context context, int activityId) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityId < 0 || activityId >= classNames.length) {
            return "";
        }
        // For example, a.b.Name gives Name, so the string Name_activity_title is looked up; if
        // that string is missing, getString throws.
        String simpleName = classNames[activityId].substring(classNames[activityId].lastIndexOf('.') + 1);
        return context.getString(context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName()));
    }
}

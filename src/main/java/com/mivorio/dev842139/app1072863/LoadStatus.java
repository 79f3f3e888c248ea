/*
 * The states fall into loading, expanding and saving groups, each with in-progress, success and
 * error forms; loading and expanding also have a cancelled form.
 */
package com.mivorio.dev842139.app1072863;

/** Status of a playlist manager, kept by name in its preferences and sent in its broadcasts. */
public enum LoadStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

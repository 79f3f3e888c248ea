/*
 * A holder for Listener only, which gets either a parsed StationInfo or the page itself with a
 * negative error code.
 */
package com.mivorio.dev842139.app1072863;

/** Where a station's info goes. */
public class Dispatcher {
    public interface Listener {
        void onResult(StationInfo result);

        /** The page that did not give info, and why (-1: unreadable, -3: not a status page). */
        void onFailure(String html, int errorCode);
    }
}

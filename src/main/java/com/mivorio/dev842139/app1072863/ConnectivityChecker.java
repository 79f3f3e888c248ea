/*
 * Two static checks: one reads the external storage state, the other walks the device's network
 * interfaces looking for one that is up and not loopback.
 */
package com.mivorio.dev842139.app1072863;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Whether the download cache can be used now. */
public class ConnectivityChecker {

    /** The storage that holds the cache (external storage) is mounted and writable. */
    public static boolean isOnline() {
        // Storage mounted read-only reports a different state and so gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network other than this machine's loopback is up, so queued downloads can go ahead. */
    public static boolean isDownloadAllowed() {
        try {
            // The first matching interface ends the scan; if none matches, or listing them throws
            // a SocketException, the result is false.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}

/*
 * A single-method callback through which InfoLoader tasks deliver station info on the main thread.
 */
package com.mivorio.dev842139.app1072863;

/** Gets a station's info, or null when it could not be had. */
public interface GetInfoCallback {
    void onStationInfoLoaded(StationInfo info);
}

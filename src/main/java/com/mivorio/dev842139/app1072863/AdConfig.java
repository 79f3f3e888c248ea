/*
 * Names the ad placements that screens pass to AdLoader.loadContentAd.
 */
package com.mivorio.dev842139.app1072863;

/** Stand-in for the ad service's settings: the one placement the screens ask for. */
public class AdConfig {
    public enum AdPlacement { CONTENT }
}

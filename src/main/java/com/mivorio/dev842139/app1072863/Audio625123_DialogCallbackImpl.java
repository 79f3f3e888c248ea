/*
 * Handles the end of a track lookup for one item on an Audio625123 screen. It fills the screen's
 * trackInfo fields from the item and the lookup result, then has the screen prepare, refresh and
 * show its track info dialog.
 */
package com.mivorio.dev842139.app1072863;

final class Audio625123_DialogCallbackImpl implements DialogCallback {
  final Audio625123 activity;
  final AudioItem item;

  Audio625123_DialogCallbackImpl(Audio625123 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The progress dialog is removed before the info dialog is built and shown.
    activity.removeDialog(Audio625123.GETTING_TRACK_INFO_DIALOG);
    activity.clearPendingState();
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with only the title and description filled.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is always blank on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.prepareTrackInfoDialog();
    // The flag is set before the views are updated and the info dialog is shown.
    activity.showingTrackInfo = true;
    activity.updateTrackInfoViews();
    activity.showDialog(Audio625123.TRACK_INFO_DIALOG);
  }
}

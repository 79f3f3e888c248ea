/*
 * Shows the track info dialog of an Audio625123 for one item without lookup data: the progress
 * dialog goes, pending state is cleared, and the fields take the item's title and description
 * while the rest stay blank.
 */
package com.mivorio.dev842139.app1072863;

final class Audio625123_ShowTrackInfoRunnable implements Runnable {
  final Audio625123 activity;
  final AudioItem item;

  Audio625123_ShowTrackInfoRunnable(Audio625123 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio625123.GETTING_TRACK_INFO_DIALOG);
    activity.clearPendingState();
    // The views are updated here, before the fields below are filled.
    activity.updateTrackInfoViews();
    activity.trackInfoTitle = item.title;
    // No track metadata on this path, so these stay blank.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The dialog is prepared only after all fields are set.
    activity.prepareTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio625123.TRACK_INFO_DIALOG);
  }
}

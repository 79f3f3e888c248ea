package com.mivorio.dev842139.app1072863;

final class Audio625123$18 implements Runnable {
  final Audio625123 activity;
  final AudioItem item;

  Audio625123$18(Audio625123 audio625123, AudioItem audioItem) {
    activity = audio625123;
    item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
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
    activity.prepareTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}

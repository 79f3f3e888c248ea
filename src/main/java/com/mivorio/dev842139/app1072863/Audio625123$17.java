package com.mivorio.dev842139.app1072863;

final class Audio625123$17 implements DialogCallback {
  final Audio625123 activity;
  final AudioItem item;

  Audio625123$17(Audio625123 audio625123, AudioItem audioItem) {
    activity = audio625123;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is built and shown.
    activity.removeDialog(3);
    activity.clearPendingState();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.prepareTrackInfoDialog();
    // The flag is set before the views are updated and dialog 2 is shown.
    activity.showingTrackInfo = true;
    activity.updateTrackInfoViews();
    activity.showDialog(2);
  }
}

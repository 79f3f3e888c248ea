/*
 * Ends a track lookup for one item on an Audio625124 screen by writing into the screen's trackInfo
 * fields and then calling its dialog methods in a fixed order.
 */
package com.mivorio.dev842139.app1072863;

/**
 * Fills the track-info fields from the lookup result, using empty strings when it is null. Then
 * replaces the progress dialog with the track info dialog.
 */
final class Audio625124_DialogCallbackImpl implements DialogCallback {
    final Audio625124 owner;
    final AudioItem item;

    Audio625124_DialogCallbackImpl(Audio625124 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog goes first, so it is gone before the info dialog is shown.
        owner.removeDialog(Audio625124.DIALOG_ID_PROGRESS);
        owner.clearPendingState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set, so they show this item's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio625124.DIALOG_ID_TRACK_INFO);
    }
}

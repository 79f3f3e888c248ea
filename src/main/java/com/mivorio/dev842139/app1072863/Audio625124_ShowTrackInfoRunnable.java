/*
 * Shows an Audio625124's track info dialog for one item from the item alone, clearing the screen's
 * pending state first.
 */
package com.mivorio.dev842139.app1072863;

/**
 * Same dialog swap as the lookup callback, but with no lookup data: artist, album and year are
 * always blank.
 */
final class Audio625124_ShowTrackInfoRunnable implements Runnable {
    final Audio625124 owner;
    final AudioItem item;

    Audio625124_ShowTrackInfoRunnable(Audio625124 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio625124.DIALOG_ID_PROGRESS);
        owner.clearPendingState();
        // The dialog is prepared before the fields are written, and the views are refreshed only
        // after all of them are set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is raised just before the dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio625124.DIALOG_ID_TRACK_INFO);
    }
}

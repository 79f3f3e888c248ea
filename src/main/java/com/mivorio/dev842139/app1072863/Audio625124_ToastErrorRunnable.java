/*
 * Failure path of an Audio625124 track info request; the trackInfo fields and showingTrackInfo
 * stay as they were, so no info dialog follows.
 */
package com.mivorio.dev842139.app1072863;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of track info.
 */
final class Audio625124_ToastErrorRunnable implements Runnable {
    final Audio625124 owner;

    Audio625124_ToastErrorRunnable(Audio625124 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio625124.DIALOG_ID_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

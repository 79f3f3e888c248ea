package com.mivorio.dev842139.app1072863;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Audio625124$19 implements Runnable {
    final Audio625124 owner;

    Audio625124$19(Audio625124 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

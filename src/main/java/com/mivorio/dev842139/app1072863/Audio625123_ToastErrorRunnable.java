/*
 * Ends a failed track info request on an Audio625123: the progress dialog goes and a long toast
 * reports that the info could not be fetched.
 */
package com.mivorio.dev842139.app1072863;

import android.widget.Toast;

final class Audio625123_ToastErrorRunnable implements Runnable {
  final Audio625123 activity;

  Audio625123_ToastErrorRunnable(Audio625123 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio625123.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

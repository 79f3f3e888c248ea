package com.mivorio.dev842139.app1072863;

import android.widget.Toast;

final class Audio625123$19 implements Runnable {
  final Audio625123 activity;

  Audio625123$19(Audio625123 audio625123) {
    activity = audio625123;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}

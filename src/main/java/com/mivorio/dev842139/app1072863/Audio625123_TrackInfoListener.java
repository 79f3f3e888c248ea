/*
 * Dispatcher listener tied to one Audio625123 and one item. A result is shown through
 * showTrackInfo with that item, and a failure can at most record its message in lastBadHtml.
 */
package com.mivorio.dev842139.app1072863;

final class Audio625123_TrackInfoListener implements Dispatcher.Listener {
  final Audio625123 activity;
  final AudioItem item;

  Audio625123_TrackInfoListener(Audio625123 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StationInfo result)
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onFailure(String message, int code)
  {
    // Only codes -3 and -1 keep the message; all other codes are ignored.
    if ((code == -3) || (code == -1)) {
      activity.lastBadHtml = message;
    }
  }
}

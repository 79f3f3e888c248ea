package com.mivorio.dev842139.app1072863;

final class Audio625123$16 implements Dispatcher.Listener {
  final Audio625123 activity;
  final AudioItem item;

  Audio625123$16(Audio625123 audio625123, AudioItem audioItem) {
    activity = audio625123;
    item = audioItem;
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

package com.mivorio.dev842139.app1072863;

/**
 * Forwards dispatcher results for one item to its Audio625125.
 */
final class Audio625125$16 implements Dispatcher.Listener
{
    final AudioItem item;
    final Audio625125 audio;

    Audio625125$16(Audio625125 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onResult(StationInfo itemresult)
    {
        audio.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 keep the received string as lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}

/*
 * Pairs each dispatcher outcome with the item it was built for: results go to showTrackInfo, and
 * failures touch nothing except lastBadHtml.
 */
package com.mivorio.dev842139.app1072863;

/**
 * Forwards dispatcher results for one item to its Audio625125.
 */
final class Audio625125_TrackInfoListener implements Dispatcher.Listener
{
    final AudioItem item;
    final Audio625125 audio;

    Audio625125_TrackInfoListener(Audio625125 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StationInfo result)
    {
        // The item travels with the result, so the screen knows which track the info is for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String message, int code)
    {
        // Only codes -3 and -1 keep the received string as lastBadHtml. Other codes are ignored.
        if(code == -3 || code == -1)
            audio.lastBadHtml = message;
    }
}

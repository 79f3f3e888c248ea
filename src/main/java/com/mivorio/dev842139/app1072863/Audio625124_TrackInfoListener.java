/*
 * Dispatcher listener bound to one Audio625124 and one item, holding the item so that a result
 * reaches showTrackInfo paired with the track it belongs to.
 */
package com.mivorio.dev842139.app1072863;

final class Audio625124_TrackInfoListener implements Dispatcher.Listener {
    final Audio625124 owner;
    final AudioItem item;

    Audio625124_TrackInfoListener(Audio625124 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(StationInfo result) {
        // The result is passed on as it comes.
        owner.showTrackInfo(item, result);
    }

    /**
     * Only codes -3 and -1 keep the response as lastBadHtml. Any other code drops it.
     */
    @Override
    public final void onFailure(String response, int code) {
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = response;
        }
    }
}

package com.mivorio.dev842139.app1072863;

/**
 * The <code>Dispatcher.Listener</code> implementation that shows the result for an
 * <code>AudioItem</code>.
 */
final class TrackInfoListener implements Dispatcher.Listener {

    /**
     * the <code>Activity</code> this instance is for
     */
    final Audio625126 activity;

    /**
     * the <code>AudioItem</code> this instance is for
     */
    final AudioItem item;

    /**
     * Constructs a new TrackInfoListener instance.
     *
     * @param activity the <code>Activity</code> this instance is for
     * @param item     the <code>AudioItem</code> this instance is for
     */
    TrackInfoListener(final Audio625126 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final StationInfo result) {
        // A successful result is handed straight to the activity to display for this item.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onFailure(final String html, final int errorCode) {
        // Only error codes -3 and -1 store the returned HTML. Other failures leave lastBadHtml
        // unchanged and show nothing.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBadHtml = html;
        }
    }
}

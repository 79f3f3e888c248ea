package com.mivorio.dev842139.app1072863;

/**
 * A convenience <code>Runnable</code> implementation that displays track info based on
 * an <code>AudioItem</code>.
 */
final class ShowTrackInfoRunnable implements Runnable {

    /**
     * the <code>Activity</code> this instance is for
     */
    final Audio625126 activity;

    /**
     * the <code>AudioItem</code> this instance is for
     */
    final AudioItem item;

    /**
     * Constructs a new ShowTrackInfoRunnable instance.
     *
     * @param activity the <code>Activity</code> this instance is for
     * @param item     the <code>AudioItem</code> this instance is for
     */
    ShowTrackInfoRunnable(final Audio625126 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearPendingState();
        this.activity.prepareTrackInfoDialog();
        // The artist, album, year and shoutcast fields are blanked so values from the previously
        // shown track do not carry over. Only the item's title and description are shown.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are updated before showDialog(2), so the dialog opens with this item's values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

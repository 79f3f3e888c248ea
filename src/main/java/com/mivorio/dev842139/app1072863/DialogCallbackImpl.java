package com.mivorio.dev842139.app1072863;

/**
 * The <code>DialogCallback</code> implementation that shows the track info dialog.
 */
final class DialogCallbackImpl implements DialogCallback {

    /**
     * the <code>Activity</code> this instance is for
     */
    final Audio625126 activity;

    /**
     * the <code>AudioItem</code> this instance is for
     */
    final AudioItem item;

    /**
     * Constructs a new DialogCallbackImpl instance.
     *
     * @param activity the <code>Activity</code> this instance is for
     * @param item     the <code>AudioItem</code> this instance is for
     */
    DialogCallbackImpl(final Audio625126 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Must run on the UI thread, because it removes and shows dialogs and updates views.
        this.activity.removeDialog(3);
        this.activity.clearPendingState();
        // The title and description always come from the item. Only artist, album and year come
        // from trackInfo.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are set and the views updated before showDialog(2), so the dialog opens
        // showing the new values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}

/*
 * Shows an Audio625125's track info dialog for one item with no lookup data: only the title and
 * description come from the item, and the other fields are blanked.
 */
package com.mivorio.dev842139.app1072863;

final class Audio625125_ShowTrackInfoRunnable
    implements Runnable
{
    final AudioItem item;
    final Audio625125 audio;

    Audio625125_ShowTrackInfoRunnable(Audio625125 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio625125.DIALOG_PROGRESS);
        audio.clearPendingState();
        // The dialog is prepared before its fields are written, and the views refresh afterwards.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio625125.DIALOG_TRACK_INFO);
    }
}

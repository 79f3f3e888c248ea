/*
 * Ends a track lookup for one item on an Audio625125 screen. The lookup result and the item fill
 * the screen's trackInfo fields, after which the screen refreshes its views and shows its track
 * info dialog.
 */
package com.mivorio.dev842139.app1072863;

final class Audio625125_DialogCallbackImpl implements DialogCallback
{
    final AudioItem item;
    final Audio625125 audio;

    Audio625125_DialogCallbackImpl(Audio625125 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is closed before track info fields are filled and the info dialog
        // is shown.
        audio.removeDialog(Audio625125.DIALOG_PROGRESS);
        audio.clearPendingState();
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty. The title and description
        // always come from the item.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is blank on this path, whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The dialog is prepared after the flag is set and just before it is shown.
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio625125.DIALOG_TRACK_INFO);
    }
}

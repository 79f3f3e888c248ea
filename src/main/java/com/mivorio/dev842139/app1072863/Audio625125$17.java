package com.mivorio.dev842139.app1072863;

final class Audio625125$17 implements DialogCallback
{
    final AudioItem item;
    final Audio625125 audio;

    Audio625125$17(Audio625125 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before track info fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearPendingState();
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty. The title and description
        // always come from the item.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}

package com.mivorio.dev781143.app1043837;

final class Audio602605_TrackInfoHandler
    implements TrackInfoCallback
{
    final Audio602605 owner;
    final AudioItem item;
        
    Audio602605_TrackInfoHandler(Audio602605 audio602605, AudioItem audioitem)
    {
        owner = audio602605;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.infoTitle = item.title;
        // A null result still opens dialog 2. Artist, album and year are blanked so values from an
        // earlier track do not show.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The shoutcast field is always cleared for these items.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
